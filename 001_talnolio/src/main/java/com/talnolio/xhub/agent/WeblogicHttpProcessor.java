/*
 * Instruments an HTTP client class that uses weblogic classes in place of the JDK ones.
 * Constructors get the inherited UUID tagging, and connect gets startRequest and IOException
 * reporting. writeRequests reports the body and headers, and getInputStream reports response
 * headers and wraps the returned stream. It reuses the parent's hook string and helpers but
 * replaces the parent's process completely.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

public class WeblogicHttpProcessor extends HttpClientProcessor {

  private static final Logger httpLogger = LoggerFactory.getLogger("HTTP");

  public WeblogicHttpProcessor(boolean useRemoteEvents) {
    super(useRemoteEvents);
  }

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass httpClient) throws CannotCompileException, NotFoundException {

    addUuidToConstructors(httpClient);
    CtMethod ctMethod = httpClient.getDeclaredMethod("connect");
    addRequestTracking(classPool, ctMethod);
    // Request writing is instrumented before the response stream, and both steps edit methods of
    // the same class.
    instrumentRequestWriting(httpClient);
    instrumentResponseStream(httpClient);
  }

  private void instrumentRequestWriting(CtClass httpClient) throws CannotCompileException, NotFoundException {

    // writing the request
    CtMethod requestMethod = httpClient.getDeclaredMethod("writeRequests");
    requestMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall methodCall) throws CannotCompileException {
        // The body bytes are taken from the UnsyncByteArrayOutputStream with toByteArray before
        // the original writeTo runs.
        if ("weblogic.utils.io.UnsyncByteArrayOutputStream".equals(methodCall.getClassName()) && "writeTo".equals(methodCall.getMethodName())) {
          methodCall.replace("{  " + httpucHook + ".interceptRequestBody(this, $0.toByteArray());  $_ = $proceed($$);}");
        } else if ("weblogic.net.http.MessageHeader".equals(methodCall.getClassName()) && "print".equals(methodCall.getMethodName())) {
          // Headers in this.requests are reported before the MessageHeader print call runs, and $_
          // keeps that call's result.
          methodCall.replace("{  "+httpucHook + ".interceptRequestHeaders(this, this.requests);  $_ = $proceed($$);}");
        }
      }
    });

  }

  private void instrumentResponseStream(CtClass httpClient) throws CannotCompileException, NotFoundException {

    // Only getInputStream is edited. Unlike the parent, there is no getInputStream0 fallback and
    // no catch that calls finishFailedResponse.
    CtMethod getInputStream = httpClient.getDeclaredMethod("getInputStream");
    getInputStream.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall methodCall) throws CannotCompileException {
        // A failure to replace one call is logged here, and editing of the remaining calls
        // continues.
        try {
          String method = methodCall.getMethodName();
          if ("getResponseCode".equals(method)) {
            methodCall.replace("{  " + httpucHook + ".interceptResponseHeaders(this, this.responses);  $_ = $proceed($$);}");
          } else if ("getInputStream".equals(method)) {
            // A nested getInputStream call's result goes to createStreamWrapper, and whatever that
            // returns is the stream the instrumented method goes on with.
            methodCall.replace("{  $_ = " + httpucHook + ".createStreamWrapper(this, $proceed($$));}");
          }
        } catch (Exception e) {
          httpLogger.error("Exception instrumenting getInputStream", e);
        }
      }
    });
  }

}
