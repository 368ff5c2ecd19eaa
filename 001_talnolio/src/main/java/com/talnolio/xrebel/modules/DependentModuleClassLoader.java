package com.talnolio.xrebel.modules;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the plug-in jars activated in one application class loader, which is its parent; classes
 * are looked up in the parent first.
 */
public class DependentModuleClassLoader extends URLClassLoader {

  public DependentModuleClassLoader(ClassLoader parent) {
    super(new URL[0], parent);
  }

  @Override
  public void addURL(URL url) {
    super.addURL(url);
  }
}
