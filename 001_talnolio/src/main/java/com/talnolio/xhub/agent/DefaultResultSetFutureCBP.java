package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.cassandra.CassandraCollector;

/**
 * Reports the request of a DefaultResultSetFuture when it completes: with the rows of its first
 * page, or with the exception it failed with.
 */
public class DefaultResultSetFutureCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    cc.getDeclaredMethod("setResult").insertBefore("{ " + inject(CassandraCollector.class)
        + ".registerTimedRequest(handler, $1 == null ? 0 : $1.getAvailableWithoutFetching(), null); }");
    cc.getDeclaredMethod("onException").insertBefore("{ " + inject(CassandraCollector.class)
        + ".registerTimedRequest(handler, 0, $2); }");
  }
}
