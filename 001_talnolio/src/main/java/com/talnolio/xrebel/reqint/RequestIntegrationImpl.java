/*
 * Fans servlet request events out to the injected RequestListener set and prepares each raw
 * request for body capture. fireRawRequest clears interceptors already on the request and
 * response, tells listeners, then lets the internal handler claim the request. A claimed request
 * gets requestFinally at once and no interceptors; any other gets injection setup and, if enabled,
 * body interceptors. fireBeforeRequest and fireRequestFinally only notify listeners and trace.
 * Every listener call goes through notifyListeners, which contains failures.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.reqint.sdk.HttpServletRequestBodyInterceptor;
import com.talnolio.xrebel.reqint.sdk.HttpServletResponseInterceptorImpl;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.request.InjectionSetup;
import com.talnolio.xrebel.sdk.request.InternalRequestHandler;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestListener;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.traces.RootMethodInfo;
import java.util.function.Consumer;
import com.talnolio.xrebel.util.MiscUtil;

import java.util.Collections;
import java.util.Set;

@Singleton
public class RequestIntegrationImpl implements RequestIntegration {

  private static final Logger log = LoggerFactory.getLogger("XRebel");
  private static final ConsoleLogger consoleLogger = ConsoleLoggerImpl.getInstance();

  private final RebelConfiguration configuration;
  private final RequestInfoManager requestInfoManager;
  private final InjectionSetup injectionSetup;
  private final InternalRequestHandler internalRequestHandler;
  private final Set<RequestListener> requestListeners;

  @Inject
  public RequestIntegrationImpl(
      RebelConfiguration configuration,
      RequestInfoManager requestInfoManager,
      InjectionSetup injectionSetup,
      Set<RequestListener> requestListeners,
      InternalRequestHandler internalRequestHandler) {

    this.configuration = configuration;
    this.requestInfoManager = requestInfoManager;
    this.injectionSetup = injectionSetup;
    this.internalRequestHandler = internalRequestHandler;


    // A null set is replaced by an empty one, so the notify loops need no null check.
    if (requestListeners != null) {
      this.requestListeners = requestListeners;
    } else {
      this.requestListeners = Collections.emptySet();
    }
  }

  @Override
  public boolean fireRawRequest(final XrServletContext context, Object req, Object resp) {
    // Unless both objects implement the Xr request and response types, nothing is cleared or
    // notified and false is returned.
    if (!isRequestAndResponse(req, resp)) {
      return false;
    }

    final XrHttpServletRequest xrReq = (XrHttpServletRequest) req;
    final XrHttpServletResponse xrResp = (XrHttpServletResponse) resp;

    // drop any interceptors already set on these objects before new ones are installed
    clearInterceptors(xrReq, xrResp);

    notifyListeners(new Consumer<RequestListener>() {
      @Override
      public void accept(RequestListener listener) {
        listener.rawRequest(context, xrReq, xrResp);
      }
    });

    // The handler is optional; when it handles the request, requestFinally listeners run here and
    // true is returned without installing interceptors.
    if (internalRequestHandler != null && internalRequestHandler.handle(context, xrReq, xrResp)) {
      fireRequestFinally(context);
      return true;
    }

    installInterceptors(context, xrReq, xrResp);

    // false tells the caller that the internal handler did not take the request.
    return false;
  }

  @Override
  public void fireBeforeRequest(final XrServletContext context, final Object request, final RootMethodInfo rootMethodInfo) {
    // Objects that aren't XrHttpServletRequest are skipped silently, and no listener sees them.
    if (!isRequest(request)) {
      return;
    }

    notifyListeners(new Consumer<RequestListener>() {
      @Override
      public void accept(RequestListener listener) {
        listener.beforeRequest(context, (XrHttpServletRequest) request, rootMethodInfo);
      }
    });

    // The trace message is only built when trace logging is on, which avoids the string
    // concatenation otherwise.
    if (log.isTraceEnabled()) {
      log.trace("Before request listeners done, on " + MiscUtil.identityToString(context) + " global = " +
        requestListeners.size());
    }
  }

  @Override
  public void fireRequestFinally(final XrServletContext context) {
    notifyListeners(new Consumer<RequestListener>() {
      @Override
      public void accept(RequestListener listener) {
        listener.requestFinally();
      }
    });

    if (log.isTraceEnabled()) {
      log.trace("Request finally listeners done, on " + MiscUtil.identityToString(context) + " global = " +
        requestListeners.size());
    }
  }

  /**
   * Each listener runs in its own try block, so a Throwable from one is shown on the console and
   * the remaining listeners still run; nothing reaches the caller.
   */
  private void notifyListeners(Consumer<RequestListener> callback) {
    for (RequestListener l : requestListeners) {
      try {
        callback.accept(l);
      } catch (Throwable e) {
        consoleLogger.showError("An error occured in a request listener", e);
      }
    }
  }

  private boolean isRequest(Object req) {
    return req instanceof XrHttpServletRequest;
  }

  private boolean isRequestAndResponse(Object req, Object resp) {
    return isRequest(req) && resp instanceof XrHttpServletResponse;
  }

  private void clearInterceptors(XrHttpServletRequest req, XrHttpServletResponse resp) {
    req.setXRebelInterceptor(null);
    resp.setXRebelInterceptor(null);
  }

  private void installInterceptors(final XrServletContext context, XrHttpServletRequest xrReq, XrHttpServletResponse xrResp) {
    injectionSetup.handleInjection(context, xrReq, xrResp);

    // set up interceptors for collecting the request & response bodies
    if (configuration.bodyInterceptionEnabled) {
      // Any interceptor present here was set after clearInterceptors, by a rawRequest listener or
      // by handleInjection. It is passed into the new body interceptor's constructor, and the
      // response below is handled the same way.
      HttpServletRequestInterceptor currentInterceptor = xrReq.getXRebelInterceptor();
      xrReq.setXRebelInterceptor(new HttpServletRequestBodyInterceptor(requestInfoManager, currentInterceptor, configuration.requestBodySetting));

      HttpServletResponseInterceptor respInterceptor = xrResp.getXRebelInterceptor();
      xrResp.setXRebelInterceptor(new HttpServletResponseInterceptorImpl(requestInfoManager, respInterceptor));
    }
  }
}
