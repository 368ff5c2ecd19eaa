/*
 * Prepends three checks to the targeted loader class so that class and resource names under fixed
 * prefixes are served by the system class loader before the class's own lookup. Each check falls
 * through to the original method body when the name does not match. It also falls through when the
 * system loader finds nothing.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Makes the jboss-modules ConcurrentClassLoader load zeroturnaround classes and
 * javarebel resources from the system class loader.
 */
public class ConcurrentClassLoaderProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass clazz)
      throws NotFoundException, CannotCompileException {

    CtMethod performLoadClass = clazz.getDeclaredMethod("performLoadClass");
    // Names under the excluded generated subpackage skip this branch. A ClassNotFoundException
    // from findSystemClass is swallowed, so the loader's normal search still runs.
    performLoadClass.insertBefore(
        "if (className != null && (className.startsWith(\"com.talnolio.\") || className.startsWith(\"org.zeroturnaround.\")) && !className.startsWith(\"com.talnolio.javarebel.gen\")) {" +
        "  try {" +
        "    return findSystemClass(className);" +
        "  } catch (ClassNotFoundException e) {" +
        "  }" +
        "}");

    CtMethod getResource = clazz.getDeclaredMethod("getResource");
    // $1 is a resource path, so the prefixes here are slash-separated. A null URL from the system
    // loader falls through to the original lookup.
    getResource.insertBefore(
        "if ($1 != null && ($1.startsWith(\"com/talnolio/javarebel/\") || $1.startsWith(\"org/zeroturnaround/javarebel/\"))) {" +
        "  java.net.URL result = ClassLoader.getSystemResource($1);" +
        "  if (result != null)" +
        "    return result;" +
        "}");

    CtMethod getResourceAsStream = clazz.getDeclaredMethod("getResourceAsStream");
    // Same test as for getResource, returning the system loader's stream when it has one and
    // otherwise running the original body.
    getResourceAsStream.insertBefore(
        "if ($1 != null && ($1.startsWith(\"com/talnolio/javarebel/\") || $1.startsWith(\"org/zeroturnaround/javarebel/\"))) {" +
        "  java.io.InputStream result = ClassLoader.getSystemResourceAsStream($1);" +
        "  if (result != null)" +
        "    return result;" +
        "}");

  }
}
