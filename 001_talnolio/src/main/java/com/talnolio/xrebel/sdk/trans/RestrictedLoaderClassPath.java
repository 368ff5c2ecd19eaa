/*
 * Looks class files up through a class loader held only by a WeakReference, so registering this
 * class path does not keep the loader alive. Each lookup converts the dotted name to a resource
 * path and reads the loader from the reference, returning null once the loader has been collected.
 * Under a security manager the call runs in doPrivileged with the access control context captured
 * at construction. close clears both fields.
 */
package com.talnolio.xrebel.sdk.trans;

import com.talnolio.xhub.agent.bundled.javassist.ClassPath;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * A {@link ClassPath} implementation backed by a weakly referenced class loader.
 */
public class RestrictedLoaderClassPath implements ClassPath {

  private AccessControlContext acc;
  private WeakReference<ClassLoader> loaderRef;
  private final static Logger log = LoggerFactory.getLogger("ClassLoader");

  public RestrictedLoaderClassPath(ClassLoader cl) {
    loaderRef = new WeakReference<ClassLoader>(cl);
    // Captured at construction so privileged lookups carry the creator's permissions rather than
    // those of the calling thread.
    acc = AccessController.getContext();
  }

  @Override
  public String toString() {
    ClassLoader cl = null;
    // close nulls loaderRef, so toString checks it before reading. A closed instance or a
    // collected loader prints as "<null>".
    if (loaderRef != null) {
      cl = loaderRef.get();
    }

    return cl == null ? "<null>" : cl.toString();
  }

  @Override
  public InputStream openClassfile(final String classname) {
    final String cname = classname.replace('.', '/') + ".class";
    // Read once into a local so the loader stays strongly reachable for the rest of the call and
    // cannot be collected between the null check and the lookup.
    final ClassLoader classLoader = loaderRef.get();
    if (classLoader == null) {
      return null;
    }

    if (System.getSecurityManager() == null) {
      // Only this branch, used when there is no security manager, catches exceptions from the
      // loader, logging them and returning null. The privileged branch lets them propagate.
      try {
        return classLoader.getResourceAsStream(cname);
      } catch (Exception e) {
        log.warn("Failed to get resource stream from ClassLoader", e);
        return null;
      }
    }

    return AccessController.doPrivileged(new PrivilegedAction<InputStream>() {
      @Override
      public InputStream run() {
        return classLoader.getResourceAsStream(cname);
      }
    }, acc);
  }

  @Override
  public URL find(final String classname) {
    final String cname = classname.replace('.', '/') + ".class";
    final ClassLoader classLoader = loaderRef.get();
    if (classLoader == null) {
      return null;
    }

    if (System.getSecurityManager() == null) {
      return classLoader.getResource(cname);
    }

    return AccessController.doPrivileged(new PrivilegedAction<URL>() {
      @Override
      public URL run() {
        return classLoader.getResource(cname);
      }
    }, acc);
  }

  /**
   * Both lookups dereference loaderRef, so nothing may be looked up after close.
   */
  public void close() {
    loaderRef = null;
    acc = null;
  }
}
