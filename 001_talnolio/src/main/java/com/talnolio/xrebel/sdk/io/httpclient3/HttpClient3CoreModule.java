/*
 * Hooks that the registered instrumentations call with the client's own objects drive one record
 * per execution, kept in a weak, synchronized map keyed by the HttpMethod. beforeExecute creates
 * and registers the record, afterExecute copies the status and headers, and the stream hooks wrap
 * the request and response bodies. __xr__done reports a record only when finishOnce lets it
 * through, and executionError takes that guard before reporting a failure.
 */
package com.talnolio.xrebel.sdk.io.httpclient3;

import com.talnolio.xhub.agent.HttpClient3ConnectionPortAdder;
import com.talnolio.xhub.agent.HttpClient3ExecuteRetryProcessor;
import com.talnolio.xhub.agent.HttpClient3ResponseStreamProcessor;
import com.talnolio.xhub.agent.HttpClient3WriteBodyProcessor;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.io.http.AbstractIoHttpRequest;
import com.talnolio.xrebel.sdk.io.http.HttpClientReflection;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.http.InputStreamWrapper;
import com.talnolio.xrebel.sdk.io.http.OutputStreamWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import static com.talnolio.xrebel.sdk.io.http.HttpClientReflection.invoke;

/**
 * Instruments Commons HttpClient 3 and records each executed HttpMethod. The client's objects are
 * read by reflection, so one module serves the client classes of every class loader. A request is
 * done when its response body ends or closes, or right after execution when it has none.
 */
@Singleton
public class HttpClient3CoreModule implements CoreModule {

  private static final Logger log = LoggerFactory.getLogger("HTTP");

  /**
   * Volatile so hook threads see the module that initialize assigns; null until then.
   */
  private static volatile HttpClient3CoreModule plugin;

  /**
   * Set once the module is initialized; the instrumentation is registered only then.
   */
  public static HttpClient3CoreModule getPlugin(ClassLoader loader) {
    return plugin;
  }

  private final HttpCollector collector;
  /**
   * Weak keys let a method the application drops take its record with it; synchronization covers
   * hooks running on many application threads.
   */
  private final Map<Object, HttpClient3Request> requests = Collections.synchronizedMap(new WeakHashMap<Object, HttpClient3Request>());

  @Inject
  public HttpClient3CoreModule(HttpCollector collector) {
    this.collector = collector;
  }

  @Override
  public void initialize(BoottimeServices boot) {
    boot.addClassInstrumentation("org.apache.commons.httpclient.HttpMethodDirector", new HttpClient3ExecuteRetryProcessor());
    boot.addClassInstrumentation("org.apache.commons.httpclient.HttpMethodBase", new HttpClient3ResponseStreamProcessor());
    boot.addClassInstrumentation("org.apache.commons.httpclient.methods.EntityEnclosingMethod", new HttpClient3WriteBodyProcessor());
    // Makes HttpConnection implement HttpClient3Connection, which url() needs for the port when
    // the method holds only a path.
    boot.addClassInstrumentation("org.apache.commons.httpclient.HttpConnection", new HttpClient3ConnectionPortAdder());
    plugin = this;
  }

  /**
   * Each execution (also a retry or redirect of the same method) starts a new record.
   */
  public void beforeExecute(Object method, Object conn) {
    // Without a URL no record is made, and every later hook for this method returns early.
    URL url = url(method, conn);
    if (url == null) {
      return;
    }
    HttpClient3Request request = new HttpClient3Request(this, method.getClass().getName(),
        (String) invoke(method, "getName"), url, collector.maxBodyLength);
    request.__xr__setRequestHeaders(HttpClientReflection.headers(invoke(method, "getRequestHeaders")));
    // A retry of the same method replaces the previous record in the map, so later hooks reach the
    // newest one.
    requests.put(method, request);
    request.__xr__setIoQuery(collector.registerRequest(request));
  }

  public void afterExecute(Object method) {
    HttpClient3Request request = requests.get(method);
    if (request == null) {
      return;
    }
    // headers added while sending (Host, Content-Length) are there now
    request.__xr__setRequestHeaders(HttpClientReflection.headers(invoke(method, "getRequestHeaders")));
    // Read by reflection; any result that is not an Integer, such as null, is recorded as status
    // 0.
    Object code = invoke(method, "getStatusCode");
    request.__xr__setResponseCode(code instanceof Integer ? (Integer) code : 0);
    request.__xr__setResponseMessage((String) invoke(method, "getStatusText"));
    request.__xr__setResponseHeaders(HttpClientReflection.headers(invoke(method, "getResponseHeaders")));
    // hasBody is set only by wrapInputStream; when no response stream was wrapped the request
    // finishes here, otherwise the stream wrapper finishes it.
    if (!request.hasBody) {
      request.__xr__done();
    }
  }

  public void executionError(Object method, IOException e) {
    // Removed first, so hooks arriving later for this method find no record.
    HttpClient3Request request = requests.remove(method);
    if (request != null) {
      // Takes the one-time guard so a later __xr__done from a wrapped stream cannot also finish
      // the record; the error report stands in for finishRequest and addSubRequest.
      request.finishOnce();
      collector.onError(request.__xr__ioQuery(), request, e);
    }
  }

  public InputStream wrapInputStream(Object method, InputStream in) {
    HttpClient3Request request = requests.get(method);
    if (request == null || in == null) {
      return in;
    }
    // Tells afterExecute to leave completion to the returned wrapper.
    request.hasBody = true;
    return new InputStreamWrapper(in, request);
  }

  public OutputStream wrapOutputStream(Object method, OutputStream out) {
    HttpClient3Request request = requests.get(method);
    // An untracked method or a null stream passes through unchanged; otherwise bytes go through a
    // wrapper that holds the record.
    return request == null || out == null ? out : new OutputStreamWrapper(out, request);
  }

  void finish(HttpClient3Request request) {
    // Reached only from __xr__done after finishOnce lets it through, so each record is finished
    // and added as a sub-request once.
    collector.finishRequest(request.__xr__ioQuery(), request);
    collector.addSubRequest(request.__xr__ioQuery(), request);
  }

  /**
   * The method's URI holds the whole URL when it was given one; else the host and port come from
   * the connection.
   */
  private static URL url(Object method, Object conn) {
    try {
      String uri = String.valueOf(invoke(method, "getURI"));
      if (uri.startsWith("http://") || uri.startsWith("https://")) {
        return new URL(uri);
      }
      // A connection that is null or not instrumented gives no URL, so the method goes unrecorded.
      if (conn instanceof HttpClient3Connection) {
        Object secure = invoke(conn, "isSecure");
        return new URL(Boolean.TRUE.equals(secure) ? "https" : "http", (String) invoke(conn, "getHost"),
            ((HttpClient3Connection) conn).__xr__getPort(), uri);
      }
    } catch (IOException e) {
      // MalformedURLException is an IOException, so a URL that cannot be built lands here and the
      // method goes unrecorded.
      log.debug("Failed to build the URL of an HttpClient 3 method: {}", e.toString());
    }
    return null;
  }

  /**
   * One execution of an HttpMethod; done once.
   */
  static class HttpClient3Request extends AbstractIoHttpRequest {
    private final HttpClient3CoreModule module;
    boolean hasBody;

    HttpClient3Request(HttpClient3CoreModule module, String driverName, String method, URL url, int maxBodyLength) {
      super(driverName, method, url, maxBodyLength);
      this.module = module;
    }

    @Override
    public void __xr__done() {
      if (finishOnce()) {
        module.finish(this);
      }
    }
  }
}
