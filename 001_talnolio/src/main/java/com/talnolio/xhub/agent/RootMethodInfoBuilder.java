/*
 * Produces Java source text for an expression that constructs a RootMethodInfo from a Javassist
 * class and method.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.bytecode.AttributeInfo;
import com.talnolio.xhub.agent.bundled.javassist.bytecode.SourceFileAttribute;
import com.talnolio.xrebel.traces.RootMethodInfo;

public class RootMethodInfoBuilder {

  public static String describeMethod(final CtClass ctClass, final CtMethod method) {
    // The location is 'ClassName.methodName', e.g. 'a.b.Svc.run'.
    String methodDescriptor = ctClass.getName() + "." + method.getName();
    return describeLocation(ctClass, methodDescriptor);
  }

  public static String describeLocation(final CtClass ctClass, final String location) {
    String quotedLocation = "\"" + location + "\"";
    String sourceFile = null;

    // Without a SourceFile attribute the second argument is the literal null. With one it is the
    // quoted file name, e.g. new ...RootMethodInfo("a.b.Svc.run", "Svc.java").
    AttributeInfo attributeInfo = ctClass.getClassFile().getAttribute(SourceFileAttribute.tag);

    if (attributeInfo != null) {
      String sourceFileName = ((SourceFileAttribute) attributeInfo)
          .getFileName();
      sourceFile = "\"" + sourceFileName + "\"";
    }

    return "new " + RootMethodInfo.class.getName() + "(" + quotedLocation + ", " + sourceFile + ")";
  }

  public static String describeMethod(final CtMethod method) {
    // Uses the class that declares the method for both the name and the source file.
    final CtClass treedAsClass = method.getDeclaringClass();
    return describeMethod(treedAsClass, method);
  }
}
