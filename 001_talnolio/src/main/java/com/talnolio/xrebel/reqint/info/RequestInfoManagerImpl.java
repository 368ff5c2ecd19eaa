/*
 * Tracks each incoming servlet request as an HTTP collector context held as current by
 * CurrentSinks. rawRequest wraps the request and logs and skips URIs containing a fixed marker
 * string, as well as deployments the checker disables. Otherwise it builds a RequestContext with a
 * URL-decoded URI and context path, starts it only when the filter accepts it, and then passes it
 * to the remote handler when one was injected. beforeRequest and requestFinally later find that
 * context through getCurrentRequestContext: the first notifies listeners of the start, and the
 * second notifies them of the stop, optionally captures request data, stops the sink and hands the
 * context to the finisher. Both do nothing when no HTTP context is current.
 */
package com.talnolio.xrebel.reqint.info;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.DeploymentEnablementChecker;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.remote.RemoteRequestHandler;
import com.talnolio.xrebel.reqint.ServletRequestWrapper;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.appsourceinfo.WebAppSourceInfo;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.request.RequestListener;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.traces.RootMethodInfo;
import com.talnolio.xrebel.util.ContentConverterUtils;
import com.talnolio.xrebel.util.LogObfuscator;

import java.net.URLDecoder;
import java.nio.CharBuffer;

/**
 * The RequestInfo manager implementation
 */
@Singleton
public class RequestInfoManagerImpl implements RequestInfoManager, RequestListener {
  private static final Logger logger = LoggerFactory.getLogger("Requests");
  private final RebelConfiguration configuration;
  private final LogObfuscator logObfuscator;
  private final DeploymentEnablementChecker deploymentChecker;
  private final RequestContextListeners contextListeners;
  private final RequestContextFilter contextFilter;
  private final RequestFinisher requestFinisher;
  private final RemoteRequestHandler responseListener;

  @Inject
  public RequestInfoManagerImpl(RebelConfiguration configuration, LogObfuscator logObfuscator,
                                RequestFinisher requestFinisher, DeploymentEnablementChecker deploymentChecker,
                                RequestContextListeners contextListeners, RequestContextFilter contextFilter,
                                Optional<RemoteRequestHandler> optional) {
    this.configuration = configuration;
    this.requestFinisher = requestFinisher;
    this.logObfuscator = logObfuscator;
    this.deploymentChecker = deploymentChecker;
    this.contextListeners = contextListeners;
    this.contextFilter = contextFilter;
    // An absent Optional leaves this null, so rawRequest checks for null before calling the
    // handler.
    this.responseListener = optional.orNull();
  }

  @Override
  public void rawRequest(XrServletContext servletContext, XrHttpServletRequest request,
          XrHttpServletResponse response) {
    // When this debug flag is set, every wrapper creation is logged with a stack trace showing its
    // caller.
    if (configuration.debugRequestWrapperCreation) {
      logger.info("ServletRequestWrapper was created here", new Throwable());
    }

    logger.trace("Request: " + request + "; Response: " + response);

    ServletRequestWrapper wrapper = new ServletRequestWrapper(request);

    String requestURI = wrapper.getRequestURI();

    // A URI containing the marker is only logged, and no context is started for it.
    if (isToolbarUrl(requestURI)) {
      logger.debug("XRebel Request: " + logObfuscator.handleURL(requestURI, "a65f4bf22bdd793dca6963ffe7fa0c62")
                   + ", User-Agent: " + getUserAgent(request));
    }
    else if (!deploymentChecker.isEnabled(servletContext, wrapper.getRequestURL().toString())) {
      // The checker decides on the servlet context plus the full request URL, while the log line
      // shows only the URI.
      logger.debug("Ignored Request: " + logObfuscator.handleURL(requestURI, "a65f4bf22bdd793dca6963ffe7fa0c62")
                   + ", User-Agent: " + getUserAgent(request));
    }
    else {
      // The URI and context path are decoded with the request's own encoding, so "/a%20b" becomes
      // "/a b". The captureRequestData flag is passed along so the context is built knowing
      // whether request data will be captured.
      RequestContext requestContext = RequestContext.createHttpRequestContext(
        wrapper.getMethod(), decodeRequestUri(requestURI, wrapper), decodeRequestUri(wrapper.getContextPath(), wrapper),
        wrapper.getRemoteAddr(), wrapper.getLocalPort(), wrapper.getHeader("User-Agent"),
        wrapper.getContentType(), wrapper.getContentLength(), configuration.captureRequestData, request,
        // web specific:
        new WebAppSourceInfo(servletContext));

      if (contextFilter.shouldStartContext(requestContext)) {
        logger.debug("Normal Request #" + requestContext.contextId + ": "
                     + logObfuscator.handleURL(requestURI, "a65f4bf22bdd793dca6963ffe7fa0c62") +
                     ", User-Agent: " + getUserAgent(request));
        // Starting the context makes it current, which is how beforeRequest, requestFinally and
        // getCurrentRequest find it later without any other shared field.
        startContext(requestContext);
        // The remote handler runs only for accepted requests, and only when both a handler and a
        // response object exist.
        if (responseListener != null && response != null) {
          responseListener.handleRequest(requestContext, request, response);
        }
      }
      else {
        logger.debug("Filtered Request #" + requestContext.contextId + ": "
                     + logObfuscator.handleURL(requestURI, "a65f4bf22bdd793dca6963ffe7fa0c62")
                     + ", User-Agent: " + getUserAgent(request));
      }
    }
  }

  @Override
  public void beforeRequest(XrServletContext servletContext, XrHttpServletRequest request, RootMethodInfo rootMethodInfo) {
    final RequestContext requestContext = getCurrentRequestContext();
    if (requestContext != null) {
      contextListeners.onContextStarted(requestContext, rootMethodInfo);
    }
  }

  @Override
  public void requestFinally() {
    final RequestContext requestContext = getCurrentRequestContext();
    final HttpRequestData info = getCurrentRequest(HttpRequestData.class);
    if (requestContext != null) {
      contextListeners.onContextStopped(requestContext);
      logger.debug("Finishing up with Request #" + requestContext.contextId);

      if (configuration.captureRequestData) {
        // This must run before info.request is cleared below, because captureRequestData reads the
        // servlet request from that field.
        captureRequestData(info);
      }

      if (info != null) {
        // Drops the reference to the servlet request once any capture is done, so the stored
        // request data no longer points at the servlet request.
        info.request = null;
      }
      CurrentSinks.stop(requestContext);
      requestFinisher.finish(requestContext);
    }
  }

  @Override
  public <E extends RequestData> E getCurrentRequest(Class<E> cls) {
    RequestContext requestContext = getCurrentRequestContext();
    logger.trace("getCurrentRequest() called, found #{}", requestContext != null ? requestContext.contextId : "none");
    if (requestContext == null) {
      return null;
    }
    else {
      // A context whose data is a different RequestData type yields null rather than a
      // ClassCastException.
      if (cls.isInstance(requestContext.requestData)) {
        return (E) requestContext.requestData;
      }
      else {
        return null;
      }
    }
  }

  /**
   * A null or non-servlet request yields an empty string, because instanceof is false for null.
   */
  private String getUserAgent(Object request) {
    if (request instanceof XrHttpServletRequest) {
      return ((XrHttpServletRequest) request).getHeader("User-Agent");
    } else {
      return "";
    }
  }

  private boolean isToolbarUrl(String requestURI) {
    return requestURI.contains("a65f4bf22bdd793dca6963ffe7fa0c62");
  }

  /**
   * Returns null both when no HTTP context is current and when the current one is not a
   * RequestContext.
   */
  public RequestContext getCurrentRequestContext() {
    CollectorContext context = CurrentSinks.get(ContextType.HTTP);
    if (context instanceof RequestContext) {
      return (RequestContext) context;
    }
    return null;
  }

  private void startContext(final RequestContext requestContext) {
    // The supplier always hands back the context that was already built, so no new context is
    // created here.
    CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
      @Override
      public RequestContext get() {
        return requestContext;
      }
    });
  }

  private void captureRequestData(HttpRequestData httpRequest) {
    if (httpRequest != null) {
      if (httpRequest.request != null) {
        ServletRequestWrapper request = new ServletRequestWrapper(httpRequest.request);
        httpRequest.parameters = request.getParameters();
        httpRequest.requestHeaders = request.getHeaders();
        httpRequest.encoding = request.getCharacterEncoding();

        // Bodies with a non-text content type are replaced by a placeholder string built from the
        // declared length. A length of zero or less leaves no buffer at all, and text types are
        // left untouched here.
        if (!ContentConverterUtils.isTextType(httpRequest.requestContentType)) {
          int len = httpRequest.requestContentLength;
          logger.info("Incoming binary content type: {} length: {}", httpRequest.requestContentType, len);
          httpRequest.inputBodyBuffer = len > 0 ? CharBuffer.wrap(ContentConverterUtils.binaryToString(len)) : null;
        }

      }
    }
  }

  private String decodeRequestUri(String uri, ServletRequestWrapper request) {
    try {
      // A null encoding or an unsupported one makes URLDecoder throw, and so does a malformed
      // escape such as "%zz". Every such failure falls back to UTF-8.
      return URLDecoder.decode(uri, request.getCharacterEncoding());
    } catch (Exception e) {
      return decodeUtf8(uri);
    }
  }

  private String decodeUtf8(String uri) {
    try {
      return URLDecoder.decode(uri, "UTF-8");
    } catch (Exception e) {
      // If UTF-8 decoding also fails, for example on a trailing "50%", the URI is returned
      // undecoded rather than dropping the request.
      return uri;
    }
  }

}
