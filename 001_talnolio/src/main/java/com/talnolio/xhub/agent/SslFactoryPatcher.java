/*
 * Patches SSLSocketFactory.getDefault so that, when a thread whose name starts with the checked
 * prefix runs it, the class's factory field is put back to its value from before the call. The
 * field is saved into a local before the method runs. Afterwards, for prefixed threads whose
 * result is of a DefaultSSLSocketFactory type, the result is replaced by a platform implementation
 * when one is found, and the field and flag are reset. The field names are found by scanning
 * declared fields.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.Modifier;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

import javax.net.ssl.SSLSocketFactory;

public class SslFactoryPatcher extends JavassistClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("SSLTransforms");

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws
    CannotCompileException, NotFoundException {
    try {
      String factoryFieldName = findFactoryFieldName(ctClass);
      String flagFieldName = findFlagFieldName(ctClass);
      // The local must be declared on the method before the inserted code can refer to it by name.
      ctClass.getDeclaredMethod("getDefault").
        addLocalVariable("oldFactory", classPool.get(SSLSocketFactory.class.getName()));
      ctClass.getDeclaredMethod("getDefault").
        insertBefore(buildSaveCode(factoryFieldName));
      // Code inserted with insertAfter sees the return value as $_, which it can reassign.
      ctClass.getDeclaredMethod("getDefault").
        insertAfter(buildRestoreCode(factoryFieldName, flagFieldName, classPool));
    } catch (Exception e) {
      // Any exception raised while patching, including a failed lookup or a failed compile, is
      // logged at debug level and not passed on to the caller.
      log.debug("Failed to patch SSLSocketFactory", e);
    }
  }

  private String buildSaveCode(String factoryFieldName) {
    return "oldFactory = " + factoryFieldName + ";";
  }

  private String buildRestoreCode(String factoryFieldName, String flagFieldName, ClassPool classPool) {
    String fallbackInstanceClass = findSslImplClass(classPool);
    // The check passes when the returned object's class is DefaultSSLSocketFactory or one of its
    // supertypes. If the call replaced the factory field, the flag is set to false and the field
    // gets its saved value back; if the call left the field unchanged, neither is touched.
    return "String threadName = Thread.currentThread().getName();" +
      "if(threadName != null && threadName.startsWith(\"xrebel\")) {" +
      " if($_.getClass().isAssignableFrom(javax.net.ssl.DefaultSSLSocketFactory.class)) {" +
      "    " + buildFallbackCode(fallbackInstanceClass) +
      "    if(" + factoryFieldName + " != oldFactory) {" +
      "      " + flagFieldName + " = false;" +
      "      " + factoryFieldName + " = oldFactory;" +
      "    }" +
      " }" +
      "}";
  }

  private String buildFallbackCode(String instanceClass) {
    // When no implementation class is found, no fallback code is emitted and $_ keeps the original
    // result. If construction throws, the exception is ignored and $_ is likewise left unchanged.
    if (instanceClass == null)
      return "";
    return "    try {" +
      "      $_ = new " + instanceClass + "();" +
      "    }" +
      "    catch (Exception ignore) {" +
      "    }";
  }

  // returns the first of the known SSL socket factory implementations found in the pool
  private String findSslImplClass(ClassPool classPool) {
    for (String clazz : new String[] {
      "com.ibm.jsse2.SSLSocketFactoryImpl",
      "sun.security.ssl.SSLSocketFactoryImpl",
      "com.sun.net.ssl.internal.ssl.SSLSocketFactoryImpl"
    }) {
      try {
        classPool.get(clazz);
        return clazz;
      }
      catch (NotFoundException nfe) {
      }
    }

    return null;
  }

  private String findFactoryFieldName(CtClass c) {
    String name = "";
    for (CtField f : c.getDeclaredFields()) {
      try {
        // Unlike the default-factory patcher, this takes the first field of that type whether or
        // not it is static.
        if (f.getType().getName().contains(SSLSocketFactory.class.getName())) {
          name = f.getName();
          break;
        }
      } catch (NotFoundException nf) {
      }
    }

    return name;
  }

  private String findFlagFieldName(CtClass c) {
    String name = "";
    for (CtField f : c.getDeclaredFields()) {
      // The field info's text is split on a space, and its second part is checked for Z, the JVM
      // descriptor for boolean. The first matching field that is static and not final is taken as
      // the flag.
      if (f.getFieldInfo().toString().split(" ")[1].contains("Z")) {
        int flags = f.getModifiers();
        if (Modifier.isStatic(flags) &&
          !Modifier.isFinal(flags)) {
          name = f.getName();
          break;
        }
      }
    }

    return name;
  }
}
