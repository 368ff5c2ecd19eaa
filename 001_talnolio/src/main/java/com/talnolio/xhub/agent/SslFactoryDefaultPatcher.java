/*
 * Patches a class's getDefaultSSLSocketFactory so that threads whose name starts with the checked
 * prefix get SSLSocketFactory.getDefault() while the class's static factory field is still null.
 * Other threads run the original method body, and so do prefixed threads once the field is set.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.Modifier;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

import javax.net.ssl.SSLSocketFactory;

public class SslFactoryDefaultPatcher extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws
    CannotCompileException, NotFoundException {
    final String factoryClassName = SSLSocketFactory.class.getName();
    String factoryFieldName = findStaticFactoryField(ctClass, factoryClassName);

    final CtMethod method = ctClass.getDeclaredMethod("getDefaultSSLSocketFactory");
    method.insertBefore(buildGuard(factoryFieldName, factoryClassName));
  }

  private String buildGuard(String factoryFieldName, String factoryClassName) {
    StringBuilder trexBuilder = new StringBuilder();
    // The guard is inserted at method entry, so returning there skips the method's own code. For
    // instance, a prefixed thread that calls before the field is assigned gets the platform
    // default, while a later call with the field set falls through to the original body.
    trexBuilder.append("if (").
      append(factoryFieldName).append(" == null) { ").
      append(" String threadName = Thread.currentThread().getName();").
      append(" if(threadName != null && threadName.startsWith(\"xrebel\"))").
      append(" { return (").append(factoryClassName).
      append(") ").append(factoryClassName).append(".getDefault(); }").
      append("}");
    return trexBuilder.toString();
  }

  private String findStaticFactoryField(CtClass c, String factoryClassName) {
    String name = "";
    for (CtField f : c.getDeclaredFields()) {
      try {
        // Takes the first declared field that is static and whose type name contains
        // SSLSocketFactory's name; fields whose type cannot be resolved are skipped.
        if (f.getType().getName().contains(factoryClassName) && Modifier.isStatic(f.getModifiers())) {
          name = f.getName();
          break;
        }
      } catch (NotFoundException nf) {
      }
    }

    return name;
  }
}
