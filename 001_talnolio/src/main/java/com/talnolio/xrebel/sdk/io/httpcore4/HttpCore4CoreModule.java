/*
 * Hooks called with HttpCore's own objects drive one record per client request, kept in a weak,
 * synchronized map keyed by that request. beforeSendRequest creates and registers the record,
 * afterSendRequest updates its query, and afterReceiveResponse copies status and headers; the
 * record is done there when the response has no entity, else when its body stream ends. onError
 * reports a failure, creating the record if none exists yet. getWrapper lets other instrumented
 * code find the record of a request.
 */
package com.talnolio.xrebel.sdk.io.httpcore4;

import com.talnolio.xhub.agent.HttpCore4ClientProcessor;
import com.talnolio.xhub.agent.HttpCore4DeserializeProcessor;
import com.talnolio.xhub.agent.HttpCore4InputStreamProcessor;
import com.talnolio.xhub.agent.HttpCore4NoOpModule;
import com.talnolio.xhub.agent.HttpCore4OutputStreamProcessor;
import com.talnolio.xhub.agent.HttpCore4RouteProcessor;
import com.talnolio.xhub.agent.HttpCore4SerializeProcessor;
import com.talnolio.xhub.agent.HttpResponseRequestAdder;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.io.http.AbstractIoHttpRequest;
import com.talnolio.xrebel.sdk.io.http.HttpClientReflection;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import static com.talnolio.xrebel.sdk.io.http.HttpClientReflection.invoke;

/**
 * Instruments Apache HttpCore 4 (as used by HttpClient 4) and records each request it executes.
 * The client's objects are read by reflection, so one module serves the client classes of every
 * class loader. A finished request goes to the first handler that accepts it, else to the
 * HttpCollector.
 */
@Singleton
public class HttpCore4CoreModule implements CoreModule, HttpCore4Module {

  private static final Logger log = LoggerFactory.getLogger("HTTP");

  /**
   * Returned by getHttpCore4Module before initialize, so callers never get null.
   */
  private static final HttpCore4Module NO_OP = new HttpCore4NoOpModule();
  /**
   * Volatile so hook threads see the module that initialize publishes.
   */
  private static volatile HttpCore4Module module;

  /**
   * The hooks of this module once it is initialized, a do-nothing module before.
   */
  public static HttpCore4Module getHttpCore4Module(ClassLoader loader) {
    HttpCore4Module current = module;
    return current != null ? current : NO_OP;
  }

  private final HttpCollector collector;
  private final Set<HttpCore4Handler> handlers;
  private final Map<Object, HttpCore4Request> requests = Collections.synchronizedMap(new WeakHashMap<Object, HttpCore4Request>());

  @Inject
  public HttpCore4CoreModule(HttpCollector collector, Set<HttpCore4Handler> handlers) {
    this.collector = collector;
    this.handlers = handlers;
  }

  @Override
  public void initialize(BoottimeServices boot) {
    boot.addClassInstrumentation("org.apache.http.protocol.HttpRequestExecutor", new HttpCore4ClientProcessor());
    boot.addClassInstrumentation("org.apache.http.impl.execchain.MainClientExec", new HttpCore4RouteProcessor());
    // Makes BasicHttpResponse implement XrIoHttpResponse so a response can point back to its
    // request's record.
    boot.addClassInstrumentation("org.apache.http.message.BasicHttpResponse", new HttpResponseRequestAdder());
    boot.addClassInstrumentation("org.apache.http.impl.entity.EntitySerializer", new HttpCore4SerializeProcessor());
    boot.addClassInstrumentation("org.apache.http.impl.entity.EntityDeserializer", new HttpCore4DeserializeProcessor());
    boot.addClassInstrumentation("org.apache.http.impl.BHttpConnectionBase", new HttpCore4InputStreamProcessor());
    boot.addClassInstrumentation("org.apache.http.impl.DefaultBHttpClientConnection", new HttpCore4OutputStreamProcessor());
    module = this;
  }

  @Override
  public XrIoHttpRequest getWrapper(Object request) {
    // Null for a request never recorded, such as one whose URL could not be built.
    return request == null ? null : requests.get(request);
  }

  @Override
  public void beforeSendRequest(Object request, Object context) {
    // createRequest has already put the record in the map, so getWrapper finds it from here on.
    HttpCore4Request record = createRequest(request, context);
    if (record != null) {
      record.__xr__setIoQuery(collector.registerRequest(record));
    }
  }

  @Override
  public void afterSendRequest(Object request, Object result, Object context) {
    HttpCore4Request record = requests.get(request);
    // A request without a record, because its URL could not be built, is skipped.
    if (record != null) {
      collector.updateQueryRequestInfo(record.__xr__ioQuery(), record);
    }
  }

  @Override
  public void beforeReceiveResponse(Object request) {
  }

  /**
   * Takes the status and headers. A response without a body is done here, one with a body when
   * its stream ends or closes (InputStreamWrapper).
   */
  @Override
  public void afterReceiveResponse(Object request, Object response) {
    HttpCore4Request record = requests.get(request);
    if (record == null || response == null) {
      return;
    }
    HttpClientReflection.readResponse(record, response);
    // getEntity is read by reflection; null means there is no body whose stream could finish the
    // record.
    if (invoke(response, "getEntity") == null) {
      record.__xr__done();
    }
  }

  /**
   * Connecting failed, before the request was sent.
   */
  @Override
  public void onError(Object request, Object context, IOException e) {
    HttpCore4Request record = requests.get(request);
    // Connecting can fail before beforeSendRequest recorded anything, so the record is created and
    // registered here to give the failure a query.
    if (record == null) {
      record = createRequest(request, context);
      if (record == null) {
        return;
      }
      record.__xr__setIoQuery(collector.registerRequest(record));
    }
    // Removed so later hooks for this request find nothing.
    requests.remove(request);
    // Takes the one-time guard so a later __xr__done cannot also finish it; failures go straight
    // to the collector and never reach a handler.
    record.finishOnce();
    collector.onError(record.__xr__ioQuery(), record, e);
  }

  void finish(HttpCore4Request record) {
    // The first handler that accepts the record takes it and the collector is not told; with none
    // accepting, the collector finishes it and adds it as a sub-request.
    for (HttpCore4Handler handler : handlers) {
      if (handler.accepts(record)) {
        handler.handle(record);
        return;
      }
    }
    collector.finishRequest(record.__xr__ioQuery(), record);
    collector.addSubRequest(record.__xr__ioQuery(), record);
  }

  private HttpCore4Request createRequest(Object request, Object context) {
    Object requestLine = invoke(request, "getRequestLine");
    URL url = url(requestLine, context);
    if (url == null) {
      return null;
    }
    // The driver name is the client request's class name.
    HttpCore4Request record = new HttpCore4Request(this, request.getClass().getName(),
        (String) invoke(requestLine, "getMethod"), url, collector.maxBodyLength);
    // Headers are copied as they stand when the record is made.
    record.__xr__setRequestHeaders(HttpClientReflection.messageHeaders(request));
    // Both callers rely on the record being in the map before they register its query.
    requests.put(request, record);
    return record;
  }

  /**
   * The request line holds the path, and the context (attribute "http.target_host") the host,
   * unless the request line holds the whole URL.
   */
  private static URL url(Object requestLine, Object context) {
    String uri = (String) invoke(requestLine, "getUri");
    if (uri == null) {
      return null;
    }
    try {
      if (uri.startsWith("http://") || uri.startsWith("https://")) {
        return new URL(uri);
      }
      Object host = invoke(context, "getAttribute", "http.target_host");
      return host == null ? null : new URL(invoke(host, "toURI") + uri);
    } catch (IOException e) {
      // MalformedURLException is an IOException, so a URL that cannot be built is logged at debug
      // and the request goes unrecorded.
      log.debug("Failed to build the URL of {}: {}", uri, e.toString());
      return null;
    }
  }

  /**
   * One request executed by HttpCore; done once, when its response is complete.
   */
  static class HttpCore4Request extends AbstractIoHttpRequest {
    private final HttpCore4CoreModule module;

    HttpCore4Request(HttpCore4CoreModule module, String driverName, String method, URL url, int maxBodyLength) {
      super(driverName, method, url, maxBodyLength);
      this.module = module;
    }

    @Override
    public void __xr__done() {
      // finishOnce lets only the first completion through, whether it comes from
      // afterReceiveResponse or the body stream.
      if (finishOnce()) {
        module.finish(this);
      }
    }
  }
}
