package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.cassandra.CassandraCollector;

/**
 * Reports the request of a DefaultResultSetFuture when the application takes its result
 * (getUninterruptibly, which Session.execute calls): with the rows of its first page, or with the
 * exception it failed with. The future itself completes on a driver I/O thread, outside the
 * request being followed.
 */
public class DefaultResultSetFutureCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    for (CtMethod get : cc.getDeclaredMethods("getUninterruptibly")) {
      get.insertAfter("{ " + inject(CassandraCollector.class)
          + ".registerTimedRequest(handler, $_ == null ? 0 : $_.getAvailableWithoutFetching(), null); }");
      get.addCatch("{ $e.getStackTrace(); " + inject(CassandraCollector.class) + ".registerTimedRequest(handler, 0, $e); throw $e; }",
          pool.get("java.lang.RuntimeException"));
    }
  }
}
