/*
 * Adds an interface to a Quartz job detail class after first generating three accessors that read
 * from getKey and getJobDataMap.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import java.util.Map;

public class QuartzJobDetailInterfaceCBP extends InterfaceAddingCBP {

  public QuartzJobDetailInterfaceCBP(String className) {
    super(className, true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass cls) throws NotFoundException,
    CannotCompileException {
    // The accessors are generated before the inherited step attaches the interface.
    addQuartzJobMethods(cls);
    super.addInterface(pool, cls);
  }

  /**
   * Also used by the job key processor. __getXrKey returns String.valueOf of the key, so a null
   * key gives the text "null", while __getXrName returns null for a null key. The target must
   * declare getKey and getJobDataMap for these sources to compile.
   */
  static void addQuartzJobMethods(CtClass cls) throws CannotCompileException {
    cls.addMethod(CtMethod.make("public " + String.class.getName() + " __getXrKey() {" +
      "return String.valueOf(this.getKey());" +
      "}", cls));

    cls.addMethod(CtMethod.make("public " + String.class.getName() + " __getXrName() {" +
      "return this.getKey() != null ? this.getKey().getName() : null;" +
      "}", cls));

    cls.addMethod(CtMethod.make("public " + Map.class.getName() + " __getXrJobDataMap() {" +
      "return this.getJobDataMap();" +
      "}", cls));
  }
}
