/*
 * Extends InterfaceAddingCBP. After the XrCassandraStatement interface is added, the processed
 * class gets three __xr__ accessor methods that report its CQL and no bound values.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.io.cassandra.XrCassandraStatement;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Makes every RegularStatement an XrCassandraStatement: its CQL, and no values unless a subclass
 * processor adds them.
 */
public class RegularStatementCBP extends InterfaceAddingCBP {

  public RegularStatementCBP() {
    super(XrCassandraStatement.class.getName());
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, cc);
    // This delegates to the class's own getQueryString(), so the class must declare or inherit
    // that method, or CtMethod.make fails to compile.
    cc.addMethod(CtMethod.make("public String __xr__getQueryString() { return getQueryString(); }", cc));
    // Reports zero parameters and null for any index, so a regular statement processed here
    // exposes no values.
    cc.addMethod(CtMethod.make("public int __xr__getParamsLength() { return 0; }", cc));
    cc.addMethod(CtMethod.make("public Object __xr__getObjectValue(int index) { return null; }", cc));
  }
}
