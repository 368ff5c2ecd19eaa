/*
 * Patches an inner output stream class so bytes written through either write overload are also
 * passed to interceptRequestBody for the enclosing object, which is reached through this$0.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.httpuc.HttpucCollector;

public class HttpOutputStreamProcessor extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass outputStream) throws CannotCompileException, NotFoundException {

    String httpucHook = inject(HttpucCollector.class);
    CtMethod simpleWrite = outputStream.getMethod("write", "(I)V");
    // insertAfter runs only when write returns normally, so a write that throws reports nothing.
    // The single int $1 is sent as a one-element byte array.
    simpleWrite.insertAfter("{  " + httpucHook + ".interceptRequestBody($0.this$0, new byte[]{ $1 });}");

    CtMethod arrayWrite = outputStream.getMethod("write", "([BII)V");
    // $1, $2 and $3 are the buffer, offset and length exactly as passed to write.
    arrayWrite.insertAfter("{  " + httpucHook + ".interceptRequestBody($0.this$0, $1, $2, $3);}");
  }
}
