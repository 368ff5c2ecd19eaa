package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.cassandra.CassandraCollector;
import com.talnolio.xrebel.sdk.time.Stopwatch;

/**
 * Gives every result set of the driver the report of a page it fetched after the first: its
 * statement, the time since the page was asked for and its rows, or the exception fetching it
 * failed with. The first page is the future's (DefaultResultSetFutureCBP); only MultiPage fetches
 * more and starts the stopwatch (ArrayBackedResultSetMultiPageCBP).
 */
public class ArrayBackedResultSetCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    cc.addField(CtField.make("protected " + Stopwatch.class.getName() + " __xr__stopwatch;", cc));
    cc.addMethod(CtMethod.make("protected void __xr__registerPage(int rows, Exception exception) { "
        + "if (__xr__stopwatch != null) { " + inject(CassandraCollector.class)
        + ".registerQuery(getExecutionInfo().getStatement(), __xr__stopwatch.stop(), rows, exception); } }", cc));
  }
}
