package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * Modifies the APIClassLoader.addToBlackList method so that the agent's own classes are never blacklisted.
 */
public class BlacklistProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The descriptor picks the overload taking one String and returning void. NotFoundException is
    // thrown if the class has no such method.
    CtMethod method = ctClass.getMethod("addToBlackList", "(Ljava/lang/String;)V");
    // $1 is the first argument. Names in slash form under com/talnolio/ return before the
    // original body runs, so they never reach the blacklist.
    method.insertBefore("{" +
      "  if ($1.startsWith(\"com/talnolio/\")) {" +
      "    return;" +
      "  }" +
      "}");
  }
}
