/*
 * Adds the XrTimedRequest interface, a stopwatch field that is started in the constructors, and
 * accessors for the existing statement field and the elapsed time.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.CtConstructor;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xrebel.sdk.io.cassandra.XrTimedRequest;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Makes RequestHandler an XrTimedRequest, timed from its creation.
 */
public class RequestHandlerCBP extends InterfaceAddingCBP {

  public RequestHandlerCBP() {
    super(XrTimedRequest.class.getName());
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    super.addInterface(pool, cc);
    cc.addField(CtField.make("private " + Stopwatch.class.getName() + " __xr__stopwatch;", cc));
    for (CtConstructor constructor : cc.getDeclaredConstructors()) {
      // Only constructors that call super start the stopwatch. One that delegates through
      // this(...) reaches a super-calling constructor anyway, so each object starts it once.
      if (constructor.callsSuper()) {
        constructor.insertBeforeBody("{ __xr__stopwatch = new " + Stopwatch.class.getName() + "(); }");
      }
    }
    // This reads the class's existing field named statement, and compilation fails if no such
    // field is visible.
    cc.addMethod(CtMethod.make("public Object __xr__getStatement() { return statement; }", cc));
    // The time is read from the stopwatch when this method is called, so it covers construction up
    // to that call.
    cc.addMethod(CtMethod.make("public " + TimeMeasurement.class.getName() + " __xr__getTime() { return __xr__stopwatch.stop(); }", cc));
  }
}
