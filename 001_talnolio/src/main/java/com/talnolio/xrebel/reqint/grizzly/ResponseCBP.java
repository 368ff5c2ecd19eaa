/*
 * Makes the Grizzly response an XrHttpServletResponse and InjectionManagerProvider that carries an
 * optional interceptor. Setting the interceptor hands its injection manager, and the context's
 * memory manager, to the output buffer. Once it is set, the interceptor sees content-type, header,
 * status, error and content-length calls, and it can change or veto some of them. Until then,
 * every patched method runs as before.
 */
package com.talnolio.xrebel.reqint.grizzly;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.Modifier;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManagerProvider;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.util.NoConflict;

public class ResponseCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    // The field name comes from NoConflict so it cannot clash with the response's own fields, and
    // all generated code refers to it through this variable.
    String interceptor = NoConflict.name("interceptor");
    
    pool.importPackage("com.talnolio.xrebel.sdk.http");
    pool.importPackage("com.talnolio.xrebel.sdk.servlet");
    pool.importPackage("com.talnolio.xrebel.reqint.sdk.http");
    pool.importPackage("org.glassfish.grizzly.memory");

    // setModifiers replaces every modifier bit, so the method ends up exactly public.
    CtMethod initSuspendStatus = cc.getDeclaredMethod("initSuspendStatus");
    initSuspendStatus.setModifiers(Modifier.PUBLIC);

    // Add a no-op __xr__setMemoryManager(WrapperAware) to OutputBuffer so the code below can call it
    {
      // The stub lets the setter below compile a direct call on outputBuffer. OutputBufferCBP
      // removes such a stub, when it finds one, before adding its own setter.
      CtClass outputBuffer = pool.get("org.glassfish.grizzly.http.io.OutputBuffer");
      outputBuffer.addMethod(CtMethod.make(
              "public void __xr__setMemoryManager(WrapperAware mm) {}", outputBuffer
      ));
    }

    // The field starts null, and every hook below checks it, so an unset interceptor changes
    // nothing.
    cc.addField(CtField.make("private " + HttpServletResponseInterceptor.class.getName() + " " + interceptor + " = null;", cc));

    {
      // A null argument is ignored, so an interceptor, once set, is never cleared. The injection
      // manager is pushed only when the buffer implements RebelOutputStream. The memory manager is
      // passed only when it is non-null, because instanceof is false for null.
      CtMethod method = CtMethod.make("public void setXRebelInterceptor(" + HttpServletResponseInterceptor.class.getName() + " wrapper) {" + 
          "  if (wrapper == null) { return; }" +
          "  " + interceptor + " = wrapper;" + 
          "  if (outputBuffer instanceof RebelOutputStream) {" +
          "    ((RebelOutputStream) outputBuffer).__xr__setInjectionManager(" + interceptor + ".getInjectionManager());" +
          "  }" + 
          "  WrapperAware wa = getRequest().getContext().getMemoryManager();" +
          "  if(wa instanceof WrapperAware) {" + 
          "    outputBuffer.__xr__setMemoryManager(wa);" + 
          "  }" +
          "}", cc);
      cc.addMethod(method);
    }

    {
      CtMethod method = CtMethod.make("public " + HttpServletResponseInterceptor.class.getName() + " getXRebelInterceptor() {" +
          "  return " + interceptor + ";" +
          "}", cc);
      cc.addMethod(method);
    }

    {
      // getInjectionManager returns null while no interceptor is set.
      cc.addInterface(pool.get(XrHttpServletResponse.class.getName()));
      CtMethod m =
          CtNewMethod.make("public InjectionManager getInjectionManager() { " + 
              " if (" + interceptor + " != null) {" +
              "    return " + interceptor + ".getInjectionManager();" +
              " }" +
              " return null;" +
              "}", cc);
      cc.addMethod(m);          
    }
    {
      cc.addInterface(pool.get(InjectionManagerProvider.class.getName()));
    }
    
    {
      // insertAfter code runs after the original setter returns normally, so the interceptor
      // learns of the content type only once it has been applied.
      cc.getDeclaredMethod(
          "setContentType",
              pool.get(new String[] {
                      "java.lang.String"
              })
            ).insertAfter("if (" + interceptor + " != null) { " + interceptor + ".onSetContentType($1); } ");      
    }
    
    {
        // The interceptor may rewrite the header value. A null result returns early, so that
        // header is not set at all.
        cc.getDeclaredMethod(
            "setHeader",
                pool.get(new String[] {
                        "java.lang.String",
                        "java.lang.String"
                })
              ).insertBefore("if (" + interceptor + " != null) { " +
                      "  $2 = " + interceptor + ".interceptHeader($1, $2); " +
                      "  if ($2 == null) return; } ");      
      }

    {
        // addHeader mirrors setHeader, so values can be rewritten or suppressed on both paths.
        cc.getDeclaredMethod(
            "addHeader",
                pool.get(new String[] {
                        "java.lang.String",
                        "java.lang.String"
                })
              ).insertBefore("if (" + interceptor + " != null) { " +
                      "  $2 = " + interceptor + ".interceptHeader($1, $2); " +
                      "  if ($2 == null) return; } ");      
      }

    {
      // The interceptor sees the status and message before the original runs, but it cannot alter
      // or block them.
      cc.getDeclaredMethod(
          "setStatus",
              pool.get(new String[] {
                      "int",
                      "java.lang.String"
              })
            ).insertBefore("if (" + interceptor + " != null) { " + interceptor + ".setStatus($1, $2); } ");      
    }

    {
        // sendError reports its code and message through the same setStatus hook.
        cc.getDeclaredMethod(
            "sendError",
                pool.get(new String[] {
                        "int",
                        "java.lang.String"
                })
              ).insertBefore(" if (" + interceptor + " != null) { " + interceptor + ".setStatus($1, $2); } "); 
    }

    {
      // The interceptor returns the length to use, and a null result skips the call entirely. For
      // example, if setContentLength(500) returns 620, the original method receives 620.
      cc.getDeclaredMethod(
          "setContentLengthLong",
              pool.get(new String[] {
                      "long"
              })
            ).insertBefore("if (" + interceptor + " != null) { " +
            		" Long result = " + interceptor + ".setContentLength($1);" + 
            		" if (result != null) {" +
            		"   $1 = result.longValue();" +
            		" } else {" + 
            		"   return;" +
            		" }" +
            		"}");      
    }
    
    
  }

}
