/*
 * Serves class files through Class.getResource and Class.getResourceAsStream on a held class,
 * Object by default. It builds an absolute resource path so the lookup is not relative to that
 * class's package. Under a security manager each call is wrapped in
 * SecurityController.doWithoutSecurityManager, and close drops the class reference.
 */
package com.talnolio.xrebel.sdk.trans;

import com.talnolio.xhub.agent.bundled.javassist.ClassPath;
import com.talnolio.xrebel.security.sdk.SecurityController;

import java.io.InputStream;
import java.net.URL;
import java.security.PrivilegedAction;

public class RestrictedClassClassPath implements ClassPath {
  private Class<?> thisClass;

  /**
   * Open a resource based on the class object.
   *
   * @param c class
   */
  public RestrictedClassClassPath(Class<?> c) {
    thisClass = c;
  }

  public RestrictedClassClassPath() {
    this(Object.class);
  }

  @Override
  public InputStream openClassfile(final String classname) {
    // The leading slash makes "a.b.C" resolve as "/a/b/C.class" from the loader root rather than
    // relative to the held class's package.
    final String resourcePath = "/" + classname.replace('.', '/') + ".class";

    if (System.getSecurityManager() == null) {
      return thisClass.getResourceAsStream(resourcePath);
    }
    else {
      return SecurityController.doWithoutSecurityManager(new PrivilegedAction<InputStream>() {
        @Override
        public InputStream run() {
          return thisClass.getResourceAsStream(resourcePath);
        }
      });
    }
  }

  @Override
  public URL find(final String classname) {
    final String resourcePath = "/" + classname.replace('.', '/') + ".class";

    if (System.getSecurityManager() == null) {
      return thisClass.getResource(resourcePath);
    }
    else {
      return SecurityController.doWithoutSecurityManager(new PrivilegedAction<URL>() {
        @Override
        public URL run() {
          return thisClass.getResource(resourcePath);
        }
      });
    }
  }

  /**
   * Lookups dereference thisClass, so no lookup may follow close.
   */
  public void close() {
    thisClass = null;
  }
}
