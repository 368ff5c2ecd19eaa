/*
 * Instruments an async HTTP exchange handler so a plugin sees each stage of a request. Every
 * injected snippet fetches the plugin through the same pluginCall expression and keys its calls on
 * this.state.getMainRequest(). The start hook registers the request, the content hooks wrap the
 * encoder and decoder, and responseReceived reports the response and any redirect. Failure and
 * completion both end with requestDone.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.io.httpasyncclient.HttpAsyncClientCoreModule;
import com.talnolio.xrebel.util.NoConflict;

/** Traces request start, content, response, failure and completion of an async HTTP exchange. */
public class HttpAsyncClientProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    // This is source text compiled inside the instrumented class, so getClass() there is that
    // class at runtime, not this processor.
    final String pluginCall =
        HttpAsyncClientCoreModule.class.getName() + ".getPlugin(getClass().getClassLoader())";
    // Lets the injected snippets name ContentEncoder and ContentDecoder without a package; without
    // this import their casts would not compile.
    pool.importPackage(NoConflict.unshaded("org.apache", "http.nio"));

    cc.getDeclaredMethod("start")
        .instrument(
            new ExprEditor() {
              @Override
              public void edit(MethodCall methodCall) throws CannotCompileException {
                // Only the requestConnection call inside start is replaced; startAsyncRequest runs
                // just before the original call, which $proceed() still makes.
                if ("requestConnection".equals(methodCall.getMethodName())) {
                  methodCall.replace(
                      "{  "
                          + pluginCall
                          + ".startAsyncRequest(this.state.getMainRequest(), this.requestProducer.getTarget());"
                          + "   $proceed();"
                          + "}");
                }
              }
            });

    cc.getDeclaredMethod("produceContent")
        .instrument(
            new ExprEditor() {
              @Override
              public void edit(MethodCall methodCall) throws CannotCompileException {
                // The original call's second argument is swapped for the wrapped encoder, while $1
                // and $3 pass through unchanged. The same wrapper is then handed to
                // writeRequestContent after the call returns.
                if (methodCall.getMethodName().equals("produceContent")) {
                  methodCall.replace(
                      "{  ContentEncoder wrapper = (ContentEncoder) "
                          + pluginCall
                          + ".wrapContentEncoder($2);"
                          + "  $_ = $proceed($1, wrapper, $3);"
                          + "   "
                          + pluginCall
                          + ".writeRequestContent(this.state.getMainRequest(), wrapper);"
                          + "  }");
                }
              }
            });

    cc.getDeclaredMethod("consumeContent")
        .instrument(
            new ExprEditor() {
              @Override
              public void edit(MethodCall methodCall) throws CannotCompileException {
                // Mirrors the produceContent edit for reads: the decoder in argument 2 is wrapped,
                // and the same wrapper goes to writeResponseContent.
                if (methodCall.getMethodName().equals("consumeContent")) {
                  methodCall.replace(
                      "{  ContentDecoder wrapper = (ContentDecoder) "
                          + pluginCall
                          + ".wrapContentDecoder($2);"
                          + "  $_ = $proceed($1, wrapper, $3);"
                          + "   "
                          + pluginCall
                          + ".writeResponseContent(this.state.getMainRequest(), wrapper);"
                          + "  }");
                }
              }
            });

    // Passing true makes Javassist run this code as a finally block, so it also runs when
    // responseReceived throws. A redirect is announced as a new request with a null target before
    // the main request's response is reported.
    cc.getDeclaredMethod("responseReceived")
        .insertAfter(
            "{"
                + "   if (this.state.getRedirect() != null) {   "
                + pluginCall
                + ".startAsyncRequest(this.state.getRedirect(), null);"
                + "   }"
                + "   "
                + pluginCall
                + ".afterReceiveResponse(this.state.getMainRequest(), $1);"
                + "  }",
            true);

    CtMethod method = null;
    // Uses executionFailed when the class declares it and falls back to failed otherwise. If
    // neither exists, the second lookup's NotFoundException propagates out of process.
    try {
      method = cc.getDeclaredMethod("executionFailed");
    } catch (NotFoundException ign) {
      method = cc.getDeclaredMethod("failed");
    }

    // The order matters: the request is started, given a null response, has $1 recorded as its
    // exception and is then closed. This covers a failure that arrives before any start or
    // response hook has fired.
    method.insertBefore(
        "{"
            + "   "
            + pluginCall
            + ".startAsyncRequest(this.state.getMainRequest(), this.requestProducer.getTarget());"
            + "   "
            + pluginCall
            + ".afterReceiveResponse(this.state.getMainRequest(), null);"
            + "   "
            + pluginCall
            + ".registerException(this.state.getMainRequest(), $1);"
            + "   "
            + pluginCall
            + ".requestDone(this.state.getMainRequest());"
            + "  }");

    // Runs before the original body, so requestDone is reported even if responseCompleted later
    // throws.
    cc.getDeclaredMethod("responseCompleted")
        .insertBefore("{   " + pluginCall + ".requestDone(this.state.getMainRequest());" + "  }");
  }
}
