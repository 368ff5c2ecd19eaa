/*
 * Adds an interface to a Quartz class after generating the job detail accessors and one more
 * accessor, __getXrJobKey.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class QuartzJobKeyInterfaceCBP extends InterfaceAddingCBP {

  public QuartzJobKeyInterfaceCBP(String className) {
    super(className, true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass cls) throws NotFoundException,
    CannotCompileException {
    QuartzJobDetailInterfaceCBP.addQuartzJobMethods(cls);
    // String.valueOf turns a null job key into the text "null". The target must declare getKey,
    // getJobDataMap and getJobKey for these sources to compile.
    cls.addMethod(CtMethod.make("public " + String.class.getName() + " __getXrJobKey() {" +
      "return String.valueOf(this.getJobKey());" +
      "}", cls));
    super.addInterface(pool, cls);
  }
}
