/*
 * Adds tracing hooks to an HttpCore 4 request executor. Send and receive calls are bracketed with
 * plugin hooks, and each received response is linked to the request that produced it. Linking
 * works only for responses whose class HttpResponseRequestAdder gave the XrIoHttpResponse
 * interface.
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
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpResponse;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4CoreModule;

public class HttpCore4ClientProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc)
      throws CannotCompileException, NotFoundException {
    final String pluginCall = HttpCore4CoreModule.class.getName() + ".getHttpCore4Module(getClass().getClassLoader())";

    // trace request sending
    CtMethod doSendRequest = cc.getDeclaredMethod("doSendRequest");
    // $1 and $3 are the first and third parameters of doSendRequest.
    doSendRequest.insertBefore("{  "
        + pluginCall + ".beforeSendRequest($1, $3);"
        + "}");
    // Without the asFinally flag this runs only on a normal return; $_ is the value doSendRequest
    // returns.
    doSendRequest.insertAfter("{  "
        + pluginCall + ".afterSendRequest($1, $_, $3);"
        + "}");

    // trace response receiving
    CtMethod doReceiveResponse = cc.getDeclaredMethod("doReceiveResponse");
    doReceiveResponse.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall methodCall) throws CannotCompileException {
        if (methodCall.getMethodName().equals("receiveResponseHeader")) {
          // Responses that do not implement XrIoHttpResponse are returned untouched. For the
          // others, the wrapper for the request variable in doReceiveResponse is stored on the
          // response. That wrapper may be null, as HttpCore4NoOpModule returns null.
          methodCall.replace("{"
              + "  org.apache.http.HttpResponse __xr__response = $proceed($$);"
              + "  if (__xr__response instanceof " + XrIoHttpResponse.class.getName() + ") {"
              + "    " + XrIoHttpRequest.class.getName() + " __xr__request = " + pluginCall + ".getWrapper(request);"
              + "    ((" + XrIoHttpResponse.class.getName() + ") __xr__response).__xr__setRequest(__xr__request);"
              + "  }"
              + "  $_ = __xr__response;"
              + "}");
        }
      }
    });

    // Added after the call rewrite above. afterReceiveResponse, like afterSendRequest, is skipped
    // when doReceiveResponse throws.
    doReceiveResponse.insertBefore("{  "
        + pluginCall + ".beforeReceiveResponse($1);"
        + "}");
    doReceiveResponse.insertAfter("{  "
        + pluginCall + ".afterReceiveResponse($1, $_);"
        + "}");
  }

}
