/*
 * Makes BatchStatement an XrCassandraBatchStatement through InterfaceAddingCBP and adds
 * __xr__getStatements, which hands back the batch's own statements.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.io.cassandra.XrCassandraBatchStatement;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Makes BatchStatement an XrCassandraBatchStatement.
 */
public class BatchStatementCBP extends InterfaceAddingCBP {

  public BatchStatementCBP() {
    super(XrCassandraBatchStatement.class.getName());
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, cc);
    // The body is compiled by Javassist against the class, so it needs an accessible getStatements
    // there or make throws CannotCompileException; the raw Iterable return type covers whatever
    // collection it returns.
    cc.addMethod(CtMethod.make("public java.lang.Iterable __xr__getStatements() { return getStatements(); }", cc));
  }
}
