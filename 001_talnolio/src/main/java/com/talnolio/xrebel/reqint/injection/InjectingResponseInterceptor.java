package com.talnolio.xrebel.reqint.injection;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.Utf8Codec;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.http.InjectionListener;
import com.talnolio.xrebel.reqint.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.reqint.sdk.http.RebelWriter;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.http.HttpServletResponseInterceptor;
import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

/**
 * Rewrites Content-Length so the header matches the body once the toolbar markup is added. A
 * length set before the injection decision is held back until onChange.
 */
public class InjectingResponseInterceptor implements InjectionListener, HttpServletResponseInterceptor {
  private static final Logger logger = LoggerFactory.getLogger("Injection");
  private final InjectionListener listener;
  private volatile boolean toolbarInjected;
  private volatile String content;
  private volatile int injectedLength;
  private InjectionManager injectionManager = null;
  private final XrHttpServletResponse response;
  private boolean lengthDeferred = false;
  private int deferredLength;
  private int reportedLength;
  private final RequestInfoManager requestInfoManager;
  private final boolean injectionOption;

  public InjectingResponseInterceptor(
    RequestInfoManager requestInfoManager,
    XrHttpServletResponse response,
    InjectionListener listener,
    String content,
    boolean injectionOption) {
    this.toolbarInjected = false;
    logger.trace("Creating ToolbarServletResponseWrapper");

    this.requestInfoManager = requestInfoManager;
    this.injectionOption = injectionOption;
    this.response = response;
    this.content = content;
    // Counts UTF-8 bytes, not chars. For example, "é" adds 2 to the length.
    injectedLength = Utf8Codec.toUtf8Bytes(content).length;
    this.listener = listener;
  }

  @Override
  public Object getOutputStream(Object stream) {
    if (logger.isTraceEnabled()) {
      logger.trace("getOutputStream() - " + (stream != null ? stream.getClass() : "null"));
    }

    // Only RebelOutputStream gets the manager. Any other stream is returned unchanged.
    if (stream instanceof RebelOutputStream) {
      ((RebelOutputStream) stream).__xr__setInjectionManager(getInjectionManager());
    }
    return stream;
  }

  @Override
  public Object getWriter(Object writer) {
    if (logger.isTraceEnabled()) {
      logger.trace("getWriter() - " + (writer != null ? writer.getClass() : "null"));
    }
    if (writer instanceof RebelWriter) {
      ((RebelWriter) writer).__xr__setInjectionManager(getInjectionManager());
    }
    return writer;
  }

  @Override
  public String interceptHeader(String name, String value) {
    logger.debug("SetHeader: {} = {}", name, value);
    // Header names are matched regardless of case.
    if ("Content-Length".equalsIgnoreCase(name)) {
      return adjustContentLength(value);
    } else if ("Content-Type".equalsIgnoreCase(name)) {
      onSetContentType(value);
    }
    return value;
  }

  @Override
  public void onSetContentType(String contentType) {
    HttpRequestData httpInfo = requestInfoManager.getCurrentRequest(HttpRequestData.class);
    logger.debug("Content-Type for: #{}: {}", httpInfo != null ? httpInfo.requestId : -1, contentType);

    // A null type keeps injection enabled. Any type without "htm" disables it: "application/json"
    // disables it, while "text/html" and "application/xhtml+xml" keep it enabled.
    if (contentType != null && !contentType.contains("htm")) {
      // Disable the injection if Content-Type is not HTML
      getInjectionManager().disable();
    } else {
      getInjectionManager().enable();
    }

    if (httpInfo != null) {
      // Store the original value of Content-Type
      httpInfo.contentType = contentType;
    }
  }

  private String adjustContentLength(String origString) {
    String newString = origString;
    // A null header value passes through as null.
    if (origString == null) {
      return null;
    }
    try {
      Long origLong = Long.valueOf(origString);
      if (origLong != null) {
        Long newLong = setContentLength(origLong);
        if (newLong == null) {
          // manage setting Content-Length manually, do not overwrite with wrong info
          return null;
        }
        newString = newLong.toString();
      }
    }
    catch (NumberFormatException nfe) {
      // A non-numeric value is logged and passed through unchanged.
      logger.error("Failed to set Content-Length", nfe);
    }
    return newString;
  }

  @Override
  public void setStatus(final int status, final String sm) {
  }

  @Override
  public Long setContentLength(long origContentLength) {
    logger.debug("Set content length: " + origContentLength + "; is toolbar injected? " + toolbarInjected);
    logger.debug("IM reports content length: " + (injectionManager != null ? injectionManager.getContentLength() : null));
    // Decision order: toolbar already injected, then injection decided against after writing, then
    // request already finished. Only if none of these applies is the length deferred.
    if (toolbarInjected) {
      // If toolbar is already injected we would want to increase the Content-Length with the size we have measured.
      long contentLength = computeContentLength(origContentLength);
      // we want to save the actual value sent to response so that we can overwrite the Content-Length if
      // the toolbar is added or removed (due to some exception)
      reportedLength = (int) contentLength;
      return contentLength;
    }

    // onChange fired before setContentLength call. Toolbar is not injected, leaving content length unchanged.
    if (injectionManager != null && injectionManager.isDisabled() && injectionManager.writeWasCalled()) {
      logger.debug("Setting original content length " + origContentLength + " because toolbar was not injected");
      reportedLength = (int) origContentLength;
      return origContentLength;
    }

    // Without an HTTP context the request has finished, so no injection can follow. The original
    // length is final.
    if (CurrentSinks.get(ContextType.HTTP) == null) {
      logger.debug("Setting original content length " + origContentLength + " because toolbar was not injected after request finished");
      reportedLength = (int) origContentLength;
      return origContentLength;
    }

    // InjectionManager has not yet said anything about injection,
    // leaving content length "undefined" yet.
    // We have to wait for injection manager to decide if the toolbar is injected or not.
    lengthDeferred = true;
    // Remembered for onChange, which sets it either plus injectedLength or unchanged.
    deferredLength = (int) origContentLength;
    // Nothing is sent while the length is deferred.
    reportedLength = -1;
    logger.debug("Toolbar not yet injected, will set content length upon injecting");
    return null;
  }

  /**
   * Guesses whether origContentLength already includes the toolbar. Example with injectedLength
   * 100, measured 1000 bytes and 1050 UTF-8 bytes: 900 becomes 1000, 1200 is kept, and 1120
   * becomes 1150.
   */
  private long computeContentLength(long origContentLength) {
    logger.debug("Write mode: " + (injectionManager.isCharMode() ? "char" : "bytes"));
    logger.debug("UTF8 length: " + injectionManager.getContentLengthUtf8());
    int minAdditionalBytes = injectedLength; // minimum overhead
    int maxAdditionalBytes = injectionManager.getContentLength() + minAdditionalBytes;
    // A negative value is returned unchanged.
    if (origContentLength < 0) {
      // no sense, probably the value is "undefined"
      logger.debug("Something wrong with content-length, is {}", origContentLength);

    }
    else if (maxAdditionalBytes > origContentLength) {
      // The expected content length is much smaller than the toolbar combined
      // size, the whole page or toolbar cannot be fully written.
      logger.debug("Length is small. Toolbar is not included, returning " + (origContentLength + minAdditionalBytes));
      origContentLength += minAdditionalBytes;

    }
    else if (origContentLength == injectionManager.getContentLength()) {
      // Toolbar not included, add its size.
      origContentLength += minAdditionalBytes;
      logger.debug("Length and measured match. Toolbar is not included, returning " + origContentLength);

    }
    else if (origContentLength == injectionManager.getContentLengthUtf8()) {
      // Toolbar not included, add its size.
      origContentLength += minAdditionalBytes;
      logger.debug("Length and measured UTF8 length match. Toolbar is not included, returning " + origContentLength);

    }
    else if (origContentLength >= minAdditionalBytes + injectionManager.getContentLengthUtf8()) {
      logger.debug("Toolbar size is included, returning " + origContentLength);

    }
    else {
      // Between the minimum and maximum possible size; assume the toolbar is injected
      // and use the larger value.
      origContentLength = minAdditionalBytes + injectionManager.getContentLengthUtf8();
      logger.debug("Length is between the minimum and maximum possible size measured. Using larger value, returning " + origContentLength);
    }
    return origContentLength;
  }


  @Override
  public synchronized InjectionManager getInjectionManager() {
    if (injectionManager == null) {
      logger.trace("Creating InjectionManager");
      injectionManager = new InjectionManager(content, this, injectionOption);
    }
    return injectionManager;
  }

  /**
   * The nonce comes from the response's Content-Security-Policy header at injection time. The
   * length is recomputed because the nonce changes the byte size.
   */
  public synchronized void updateInjectedContent() {
    logger.trace("Setting security Policy");
    XrCSPNonce nonce = new XrCSPNonce(response);
    content = nonce.replace(content);
    injectedLength = Utf8Codec.toUtf8Bytes(content).length;
    injectionManager.updateInjection(content);
  }

  @Override
  public void onChange(boolean injected) {
    if (injected) {
      // Must run before the lengths below, because it updates injectedLength.
      updateInjectedContent();

      logger.info("Toolbar injected");
      int measurement = injectionManager.getContentLength();
      logger.debug("Total content length should be " + (measurement + injectedLength));
      this.toolbarInjected = true;
      // A negative deferred length means unknown, and it is never rewritten.
      if (lengthDeferred && deferredLength >= 0) {
        // apply the deferred content length plus the injected size
        logger.debug("Overwriting content length " + deferredLength + " += " + injectedLength);
        response.setContentLength(deferredLength + injectedLength);
      }
    } else {
      if (lengthDeferred && deferredLength >= 0) {
        // Skipped when the same value was already sent, which avoids a redundant header write.
        if (reportedLength != deferredLength) {
          // restore the deferred original length
          logger.debug("Restoring original content length: " + deferredLength + " because toolbar was not injected");
          response.setContentLength(deferredLength);
        }
      }
    }
    // The outer listener is notified only after the length has been adjusted.
    if (listener != null) {
      listener.onChange(injected);
    }
  }
}
