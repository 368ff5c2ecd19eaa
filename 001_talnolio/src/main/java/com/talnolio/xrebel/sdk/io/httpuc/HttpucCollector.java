package com.talnolio.xrebel.sdk.io.httpuc;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.io.httpuc.HttpucRequest;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.http.HttpCollector;
import com.talnolio.xrebel.sdk.protocol.Pair;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Hook called from the instrumented HttpURLConnection classes. Each connection gets an
 * HttpucRequest when it is created; the request is registered when it connects and handed to the
 * HttpCollector once: when its response stream is closed, getting that stream fails or connecting
 * fails.
 */
@Singleton
public class HttpucCollector {

  private static final Logger log = LoggerFactory.getLogger("HTTP");

  private final HttpCollector collector;
  private final Map<Object, HttpucRequest> requests = Collections.synchronizedMap(new WeakHashMap<Object, HttpucRequest>());
  private final Set<Object> failedResponses = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));

  @Inject
  public HttpucCollector(HttpCollector collector) {
    this.collector = collector;
  }

  public UUID initWrapper(HttpURLConnection conn) {
    HttpucRequest request = new HttpucRequest(conn, collector.maxBodyLength);
    requests.put(conn, request);
    return request.__xr__uuid();
  }

  /**
   * Registers the query on the first connect; a reconnect of the same connection keeps it.
   */
  public void startRequest(HttpURLConnection conn) {
    HttpucRequest request = requests.get(conn);
    if (request != null && request.getQuery() == null) {
      request.setQuery(collector.registerRequest(request));
    }
  }

  public void registerError(HttpURLConnection conn, IOException e) {
    HttpucRequest request = requests.remove(conn);
    if (request != null) {
      collector.onError(request.getQuery(), request, e);
    }
  }

  public void interceptRequestBody(HttpURLConnection conn, byte[] body) {
    HttpucRequest request = requests.get(conn);
    if (request != null && body != null) {
      request.__xr__setRequestBody(body);
    }
  }

  public void interceptRequestBody(HttpURLConnection conn, byte[] body, int off, int len) {
    if (body != null && len > 0) {
      byte[] part = new byte[len];
      System.arraycopy(body, off, part, 0, len);
      interceptRequestBody(conn, part);
    }
  }

  public void interceptRequestHeaders(HttpURLConnection conn, Object messageHeader) {
    HttpucRequest request = requests.get(conn);
    if (request != null) {
      request.__xr__setRequestHeaders(toPairs(messageHeader));
    }
  }

  public void interceptResponseHeaders(HttpURLConnection conn, Object messageHeader) {
    HttpucRequest request = requests.get(conn);
    if (request != null) {
      request.__xr__setResponseHeaders(toPairs(messageHeader));
    }
  }

  /**
   * read is the count the stream's read returned: -1 at the end of the stream.
   */
  public void interceptResponseBody(HttpURLConnection conn, byte[] buffer, int off, int read) {
    HttpucRequest request = requests.get(conn);
    if (request != null && read > 0) {
      byte[] part = new byte[read];
      System.arraycopy(buffer, off, part, 0, read);
      request.__xr__setResponseBody(part);
    }
  }

  /**
   * Completes the query and hands it to the collector once; later calls for the same connection
   * do nothing.
   */
  public void finishRequest(HttpURLConnection conn) {
    HttpucRequest request = requests.remove(conn);
    if (request != null) {
      request.__xr__done();
      if (!failedResponses.remove(conn)) {
        collector.addSubRequest(request.getQuery(), request);
      }
    }
  }

  /**
   * Hands on the call whose response stream failed (an error status), as the application may
   * never read its error stream. The connection stays known, so reads of the error stream still
   * reach the body and its close completes the call without handing it on again.
   */
  public void finishFailedResponse(HttpURLConnection conn) {
    HttpucRequest request = requests.get(conn);
    if (request != null && failedResponses.add(conn)) {
      request.__xr__done();
      collector.addSubRequest(request.getQuery(), request);
    }
  }

  /**
   * Wraps a response stream that the instrumentation does not patch itself: reads feed the
   * response body and close finishes the request.
   */
  public InputStream createStreamWrapper(final HttpURLConnection conn, InputStream in) {
    if (in == null) {
      return null;
    }
    return new FilterInputStream(in) {
      @Override
      public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
          interceptResponseBody(conn, new byte[]{(byte) b}, 0, 1);
        }
        return b;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        int read = super.read(b, off, len);
        interceptResponseBody(conn, b, off, read);
        return read;
      }

      @Override
      public void close() throws IOException {
        super.close();
        finishRequest(conn);
      }
    };
  }

  /**
   * Reads the JDK's (or WebLogic's) MessageHeader through its public getHeaders(). Entries without
   * a name (the status line) or without a value (the request line) are left out.
   */
  private static Pair[] toPairs(Object messageHeader) {
    if (messageHeader == null) {
      return null;
    }
    List<Pair> pairs = new ArrayList<Pair>();
    try {
      Method getHeaders = messageHeader.getClass().getMethod("getHeaders");
      getHeaders.setAccessible(true);
      Map<String, List<String>> headers = (Map<String, List<String>>) getHeaders.invoke(messageHeader);
      for (Map.Entry<String, List<String>> header : headers.entrySet()) {
        if (header.getKey() == null || header.getValue() == null) {
          continue;
        }
        for (String value : header.getValue()) {
          if (value != null) {
            pairs.add(new Pair(header.getKey(), value));
          }
        }
      }
    } catch (Exception e) {
      log.debug("Failed to read HTTP headers: {}", e.toString());
    }
    return pairs.toArray(new Pair[pairs.size()]);
  }
}
