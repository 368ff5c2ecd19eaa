package com.talnolio.xrebel.sdk.io.httpasyncclient;

import com.talnolio.xhub.agent.HttpAsyncClientProcessor;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.async.AsyncConnectionPoint;
import com.talnolio.xrebel.async.AsyncContext;
import com.talnolio.xrebel.async.sdk.AsyncSinks;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.io.http.AbstractIoHttpRequest;
import com.talnolio.xrebel.sdk.io.http.HttpClientReflection;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.traces.RootMethodInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import static com.talnolio.xrebel.sdk.io.http.HttpClientReflection.invoke;

/**
 * Instruments the exchange handler of Apache HttpAsyncClient 4 and records each request it runs.
 * The client's objects are read by reflection, and its content encoders and decoders are wrapped
 * in proxies of their own interfaces, so one module serves the client classes of every class
 * loader.
 */
@Singleton
public class HttpAsyncClientCoreModule implements CoreModule {

  private static final Logger log = LoggerFactory.getLogger("HTTP");

  private static final String EXCHANGE_HANDLER = "org.apache.http.impl.nio.client.DefaultClientExchangeHandlerImpl";

  private static volatile HttpAsyncClientCoreModule plugin;

  /**
   * Set once the module is initialized; the instrumentation is registered only then.
   */
  public static HttpAsyncClientCoreModule getPlugin(ClassLoader loader) {
    return plugin;
  }

  private final HttpCollector collector;
  private final Map<Object, AsyncRequest> requests = Collections.synchronizedMap(new WeakHashMap<Object, AsyncRequest>());

  @Inject
  public HttpAsyncClientCoreModule(HttpCollector collector) {
    this.collector = collector;
  }

  @Override
  public void initialize(BoottimeServices boot) {
    boot.addClassInstrumentation(EXCHANGE_HANDLER, new HttpAsyncClientProcessor());
    plugin = this;
  }

  /**
   * target is the HttpHost, or null when the request line holds the whole URL (a redirect). A
   * request that is already recorded keeps its record.
   */
  public void startAsyncRequest(Object request, Object target) {
    if (request == null || requests.containsKey(request)) {
      return;
    }
    Object requestLine = invoke(request, "getRequestLine");
    URL url = url((String) invoke(requestLine, "getUri"), target);
    if (url == null) {
      return;
    }
    AsyncRequest record = new AsyncRequest(request.getClass().getName(), (String) invoke(requestLine, "getMethod"), url,
        collector.maxBodyLength);
    record.__xr__setRequestHeaders(HttpClientReflection.messageHeaders(request));
    requests.put(request, record);
    record.__xr__setIoQuery(collector.registerRequest(record));
    if (record.__xr__ioQuery() != null) {
      record.forkPoint = AsyncSinks.createForkPoint(EXCHANGE_HANDLER);
    }
  }

  public Object wrapContentEncoder(Object encoder) {
    return wrap(encoder);
  }

  public void writeRequestContent(Object request, Object encoder) {
    AsyncRequest record = requests.get(request);
    byte[] bytes = takeBytes(encoder);
    if (record != null && bytes != null) {
      record.__xr__setRequestBody(bytes);
    }
  }

  public Object wrapContentDecoder(Object decoder) {
    return wrap(decoder);
  }

  public void writeResponseContent(Object request, Object decoder) {
    AsyncRequest record = requests.get(request);
    byte[] bytes = takeBytes(decoder);
    if (record != null && bytes != null) {
      record.__xr__setResponseBody(bytes);
    }
  }

  /**
   * response is null when the exchange failed.
   */
  public void afterReceiveResponse(Object request, Object response) {
    AsyncRequest record = requests.get(request);
    if (record == null || response == null) {
      return;
    }
    HttpClientReflection.readResponse(record, response);
  }

  public void registerException(Object request, Exception e) {
    AsyncRequest record = requests.get(request);
    if (record != null) {
      record.exception = e;
    }
  }

  /**
   * Hands the record to the collector once; a failure with an IOException is reported as an
   * error. The exchange completes on an I/O dispatcher thread, outside the request that started
   * it: there the query goes to an async context forked from that request where it started, which
   * begins with the call.
   */
  public void requestDone(Object request) {
    AsyncRequest record = requests.remove(request);
    if (record == null) {
      return;
    }
    AsyncContext context = AsyncSinks.startAsync(record.forkPoint, new RootMethodInfo(EXCHANGE_HANDLER + ".responseCompleted", null));
    if (context != null) {
      context.requestData.startedAt(record.__xr__getTime());
    }
    try {
      if (record.exception instanceof IOException) {
        collector.onError(record.__xr__ioQuery(), record, (IOException) record.exception);
      } else {
        collector.finishRequest(record.__xr__ioQuery(), record);
        collector.addSubRequest(record.__xr__ioQuery(), record);
      }
    } finally {
      AsyncSinks.stopAsync(context);
    }
  }

  private static URL url(String uri, Object target) {
    if (uri == null) {
      return null;
    }
    try {
      if (uri.startsWith("http://") || uri.startsWith("https://")) {
        return new URL(uri);
      }
      return target == null ? null : new URL(invoke(target, "toURI") + uri);
    } catch (IOException e) {
      log.debug("Failed to build the URL of {}: {}", uri, e.toString());
      return null;
    }
  }

  /**
   * A proxy with every interface of the encoder or decoder that copies the bytes passing through
   * write(ByteBuffer) or read(ByteBuffer).
   */
  private static Object wrap(Object coder) {
    if (coder == null) {
      return null;
    }
    Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
    for (Class<?> c = coder.getClass(); c != null; c = c.getSuperclass()) {
      Collections.addAll(interfaces, c.getInterfaces());
    }
    try {
      return Proxy.newProxyInstance(coder.getClass().getClassLoader(), interfaces.toArray(new Class<?>[interfaces.size()]),
          new CopyingHandler(coder));
    } catch (IllegalArgumentException e) {
      log.debug("Failed to wrap {}: {}", coder.getClass().getName(), e.toString());
      return coder;
    }
  }

  private static byte[] takeBytes(Object wrapper) {
    if (wrapper == null || !Proxy.isProxyClass(wrapper.getClass())) {
      return null;
    }
    InvocationHandler handler = Proxy.getInvocationHandler(wrapper);
    return handler instanceof CopyingHandler ? ((CopyingHandler) handler).take() : null;
  }

  private static class CopyingHandler implements InvocationHandler {
    private final Object target;
    private final ByteArrayOutputStream copied = new ByteArrayOutputStream();

    CopyingHandler(Object target) {
      this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      boolean copy = args != null && args.length == 1 && args[0] instanceof ByteBuffer
          && ("write".equals(method.getName()) || "read".equals(method.getName()));
      int start = copy ? ((ByteBuffer) args[0]).position() : 0;
      Object result;
      try {
        method.setAccessible(true);
        result = method.invoke(target, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
      if (copy) {
        ByteBuffer buffer = ((ByteBuffer) args[0]).duplicate();
        int end = buffer.position();
        if (end > start) {
          byte[] bytes = new byte[end - start];
          buffer.position(start);
          buffer.get(bytes);
          synchronized (copied) {
            copied.write(bytes, 0, bytes.length);
          }
        }
      }
      return result;
    }

    byte[] take() {
      synchronized (copied) {
        byte[] bytes = copied.toByteArray();
        copied.reset();
        return bytes.length == 0 ? null : bytes;
      }
    }
  }

  /**
   * One request run by the exchange handler.
   */
  static class AsyncRequest extends AbstractIoHttpRequest {
    Exception exception;
    AsyncConnectionPoint forkPoint;

    AsyncRequest(String driverName, String method, URL url, int maxBodyLength) {
      super(driverName, method, url, maxBodyLength);
    }

    /**
     * The exchange handler reports completion itself (requestDone).
     */
    @Override
    public void __xr__done() {
    }
  }
}
