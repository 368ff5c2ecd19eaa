/*
 * Patches an inner input stream class. Each read(byte[],int,int) passes its buffer, offset and
 * return value to interceptResponseBody, and close calls finishRequest. Both reach the enclosing
 * object through this$0, so the class must have that field.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.httpuc.HttpucCollector;

public class HttpInputStreamProcessor extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // $_ is read's result, the count of bytes read or -1 at end of stream.
    cc.getMethod("read", "([BII)I").insertAfter("{  "  +inject(HttpucCollector.class) + ".interceptResponseBody($0.this$0, $1, $2, $_);}");
    cc.getMethod("close", "()V").insertAfter("{  " + inject(HttpucCollector.class) + ".finishRequest($0.this$0);}");
  }
}
