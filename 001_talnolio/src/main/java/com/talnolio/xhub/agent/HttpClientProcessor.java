/*
 * Rewrites an HTTP client class so each call reports to HttpucCollector. Constructors get a UUID
 * through initWrapper, and the connect step calls startRequest and reports IOExceptions.
 * writeRequests reports headers and the request body, and the response-reading method reports
 * response headers and hands off failed responses. The hook expression httpucHook is computed once
 * and spliced into every injected source snippet. Subclasses reuse addUuidToConstructors and
 * addRequestTracking for clients whose method names differ.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtConstructor;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.remote.sdk.RemoteEventServiceUtils;
import com.talnolio.xrebel.sdk.io.httpuc.HttpucCollector;

import java.io.IOException;
import java.util.UUID;

public class HttpClientProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Because this field is static, inject runs once, and all instances and subclasses splice the
   * same string into their source.
   */
  static final String httpucHook = inject(HttpucCollector.class);
  private final boolean useRemoteEvents;

  public HttpClientProcessor(boolean useRemoteEvents) {
    this.useRemoteEvents = useRemoteEvents;
  }

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    addUuidToConstructors(cc);

    // If plainConnect is missing, NotFoundException leaves process after the constructors have
    // already been changed.
    CtMethod ctMethod = cc.getDeclaredMethod("plainConnect");
    addRequestTracking(classPool, ctMethod);

    CtMethod requestMethod = cc.getDeclaredMethod("writeRequests");
    // writing the request
    requestMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall methodCall) throws CannotCompileException {
        // Before the buffered PosterOutputStream is closed, its bytes go to interceptRequestBody.
        // $proceed then runs the original close, and $_ keeps its result.
        if ("sun.net.www.http.PosterOutputStream".equals(methodCall.getClassName()) && "close".equals(methodCall.getMethodName())) {
          methodCall.replace("{  "+httpucHook + ".interceptRequestBody(this, $0.toByteArray());  $_ = $proceed($$);}");
        } else if ("sun.net.www.http.HttpClient".equals(methodCall.getClassName()) && "writeRequests".equals(methodCall.getMethodName())) {
          methodCall.replace("{  "+httpucHook + ".interceptRequestHeaders(this, this.requests);  $_ = $proceed($$);}");
        }
      }
    });

    try {
      // Prefer getInputStream0, fall back to getInputStream when it does not exist.
      CtMethod getInputStream0Method = cc.getDeclaredMethod("getInputStream0");
      interceptResponseCode(getInputStream0Method);
    } catch (NotFoundException nfe) {
      CtMethod getInputStreamMethod = cc.getDeclaredMethod("getInputStream");
      interceptResponseCode(getInputStreamMethod);
    }
  }


  void addRequestTracking(ClassPool classPool, CtMethod ctMethod) throws CannotCompileException, NotFoundException {
    // startRequest runs ahead of the method's own code, so tracking has begun even if connecting
    // then fails.
    ctMethod.insertBefore("{  " + httpucHook + ".startRequest(this);}");

    // The catch spans the whole method body. An IOException is reported to registerError and
    // rethrown unchanged, so callers see the same exception.
    ctMethod.addCatch("{  " + httpucHook + ".registerError(this, ex);  throw ex;}", classPool.get(IOException.class.getName()), "ex");
  }

  void addUuidToConstructors(CtClass cc) throws CannotCompileException {
    // This stays empty unless remote events are on. When they are, beforeCall receives the UUID
    // that initWrapper returned in the same injected block.
    String onCallExtra = "";
    if (useRemoteEvents) {
      onCallExtra = inject(RemoteEventServiceUtils.class) + ".beforeCall(this, __xr__uuid);";
    }
    for (CtConstructor ctConstructor : cc.getConstructors()) {
      // Only constructors calling super are changed, so a constructor that delegates to this(...)
      // doesn't run initWrapper a second time for the same object.
      if (ctConstructor.callsSuper()) {
        // insertAfter places the code at the constructor's end, and the __xr__uuid local exists
        // only inside this block.
        ctConstructor.insertAfter("{" + UUID.class.getName() + " __xr__uuid = " + httpucHook + ".initWrapper(this);" + onCallExtra + "}");
      }
    }
  }

  private void interceptResponseCode(CtMethod getInputStream0Method) throws CannotCompileException, NotFoundException {
    getInputStream0Method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall methodCall) throws CannotCompileException {
        // This matches getResponseCode called on any class, not only on the connection itself.
        if ("getResponseCode".equals(methodCall.getMethodName())) {
          methodCall.replace("{  " + inject(HttpucCollector.class) + ".interceptResponseHeaders(this, this.responses);  $_ = $proceed($$);}");
        }
      }
    });
    // A response that fails here (an error status) hands the call on here, as its error stream may
    // never be read or closed; the IOException is rethrown unchanged.
    getInputStream0Method.addCatch("{  " + httpucHook + ".finishFailedResponse(this);  throw ex;}",
        getInputStream0Method.getDeclaringClass().getClassPool().get(IOException.class.getName()), "ex");
  }
}
