/*
 * Holds a class loader weakly and forwards resource lookups to it. A null loader is replaced by
 * the system loader, and if even that is null, lookups go to the static system-resource methods.
 * Once the loader is collected, lookups return an empty enumeration, and equality, hash and
 * toString use whatever the reference yields at call time.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Objects;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

public class WeakClassLoader {
  private final WeakReference<ClassLoader> loaderRef;

  public WeakClassLoader(final ClassLoader loader) {
    final ClassLoader l;
    if (null == loader) {
      l = ClassLoader.getSystemClassLoader();
    } else {
      l = loader;
    }
    if (l != null) {
      loaderRef = new WeakReference<ClassLoader>(l);
    } else {
      loaderRef = null;
    }

  }

  public Enumeration<URL> getResources(String name) throws IOException {
    final Enumeration<URL> result;
    if (loaderRef != null) {
      final ClassLoader l = loaderRef.get();
      if (l != null) {
        result = l.getResources(name);
      } else {
        // A collected loader yields no resources rather than an error.
        result = Collections.enumeration(Collections.<URL>emptyList());
      }
    } else {
      result = ClassLoader.getSystemResources(name);
    }
    return result;

  }

  @Override
  public int hashCode() {
    // The hash follows the current referent, so it changes to the null hash once the loader is
    // collected.
    return Objects.hashCode(loaderRef.get());
  }

  @Override
  public boolean equals(Object obj) {
    boolean equals = false;

    if (obj instanceof WeakClassLoader) {
      equals = Objects.equal(loaderRef.get(), ((WeakClassLoader) obj).loaderRef.get());
    }

    return equals;
  }

  @Override
  public String toString() {
      return String.valueOf(loaderRef.get());
  }
}
