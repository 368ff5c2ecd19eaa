/*
 * Combines several Javassist class paths into one that answers from the first member, in list
 * order, able to supply the class. An empty list or no match gives null.
 */
package com.talnolio.xrebel.cbp;

import com.talnolio.xhub.agent.bundled.javassist.ClassPath;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class CompositeClassPath implements ClassPath {

  public final List<ClassPath> classPaths;

  public CompositeClassPath(List<ClassPath> classPaths) {
    this.classPaths = classPaths;
  }

  @Override
  public InputStream openClassfile(String classname) throws NotFoundException {
    // A member's NotFoundException is swallowed so later members are still tried.
    for (ClassPath cp : classPaths) {
      try {
        InputStream is = cp.openClassfile(classname);
        if (is != null) return is;
      } catch (NotFoundException nfe) {
        // try the next class path
        continue;
      }
    }

    return null;
  }

  @Override
  public URL find(String classname) {
    for (ClassPath cp : classPaths) {
      URL url = cp.find(classname);
      if (url != null) return url;
    }

    return null;
  }
}
