/*
 * Answers whether a class file can be found in one class loader by looking the resource up in that
 * loader itself. The constructor prepares the reflective handles once. hasResource turns a class
 * name into a resource path and runs findResourceUrl, which picks a lookup strategy from the
 * loader's type.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.Privileged;
import com.talnolio.xhub.agent.ThrowingCallable;
import com.talnolio.xrebel.sdk.clint.XrClassLoader;
import com.talnolio.xrebel.security.sdk.SecurityController;
import com.talnolio.xrebel.util.MiscUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class ClassLoaderResourceSource implements ClassResourceSource {

  private static final Logger log = LoggerFactory.getLogger("ClassLoaders");

  private final ClassLoader classLoader;
  private final Method findResourceMethod;
  private final Method weblogicGetResourceMethod;

  public ClassLoaderResourceSource(ClassLoader cl) throws SecurityException, NoSuchMethodException {
    classLoader = cl;

    // The reflective lookup runs with the security manager switched off, and the finally block
    // switches it back on even when getDeclaredMethod throws, whose exception then reaches the
    // caller.
    SecurityController.disableSecurityManager();
    try {
      // ClassLoader has no public local resource lookup, so the protected findResource is called reflectively.
      findResourceMethod = ClassLoader.class.getDeclaredMethod("findResource", String.class);
      findResourceMethod.setAccessible(true);

      weblogicGetResourceMethod = findWeblogicGetResource(cl);
    } finally {
      SecurityController.enableSecurityManager();
    }
  }

  private Method findWeblogicGetResource(ClassLoader loader) {
    try {
      // Only a loader whose class has exactly the name checked here gets a handle; any other
      // loader, or a failed lookup, yields null, so findResourceUrl skips that branch.
      if (!loader.getClass().getName().equals("com.oracle.classloader.weblogic.LaunchClassLoader")) {
        return null;
      }
      return loader.getClass().getMethod("getResource", String.class);
    } catch (SecurityException e) {
      return null;
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  @Override
  public boolean hasResource(String className) {
    final String path = toClassFilePath(className);
    try {
      // Any exception from the lookup, including a failed reflective call, is logged and reported
      // as false instead of thrown.
      return Privileged.callChecked(new ThrowingCallable<Boolean, Exception>() {
        @Override
        public Boolean call() throws Exception {
          return findResourceUrl(path) != null;
        }
      });
    } catch (Exception e) {
      log.error("Error while checking for class resource '" + className + "' in " + MiscUtil.identityToString(classLoader), e);
    }
    return false;
  }

  private String toClassFilePath(String className) {
    // For example "a.b.Foo" becomes "a/b/Foo.class".
    return className.replace('.', '/') + ".class";
  }

  private URL findResourceUrl(String path) throws IllegalAccessException, InvocationTargetException {
    if (classLoader instanceof URLClassLoader) {
      return ((URLClassLoader)classLoader).findResource(path);
    } else if (classLoader instanceof XrClassLoader) {
      return ((XrClassLoader)classLoader).__xr__findResourceLocally(path);
    }
    // WebLogic's LaunchClassLoader is queried through its public getResource method
    if (weblogicGetResourceMethod != null) {
      return (URL) weblogicGetResourceMethod.invoke(classLoader, path);
    }
    return (URL) findResourceMethod.invoke(classLoader, path);
  }
}
