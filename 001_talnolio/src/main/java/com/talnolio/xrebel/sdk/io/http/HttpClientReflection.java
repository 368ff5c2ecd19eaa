package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.Pair;

import java.lang.reflect.Method;

/**
 * Reads a client library's objects by reflection, so that one module serves the client classes of
 * every class loader.
 */
public class HttpClientReflection {

  private static final Logger log = LoggerFactory.getLogger("HTTP");

  /**
   * Calls the public method of that name and argument count; null when the target is null or the
   * call fails.
   */
  public static Object invoke(Object target, String name, Object... args) {
    if (target == null) {
      return null;
    }
    try {
      for (Method method : target.getClass().getMethods()) {
        if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
          method.setAccessible(true);
          return method.invoke(target, args);
        }
      }
    } catch (Exception e) {
      log.debug("Failed to call {} on {}: {}", name, target.getClass().getName(), e.toString());
    }
    return null;
  }

  /**
   * The name and value of each header of the array; none when headers is not an array.
   */
  public static Pair[] headers(Object headers) {
    if (!(headers instanceof Object[])) {
      return new Pair[0];
    }
    Object[] all = (Object[]) headers;
    Pair[] pairs = new Pair[all.length];
    for (int i = 0; i < all.length; i++) {
      pairs[i] = new Pair((String) invoke(all[i], "getName"), (String) invoke(all[i], "getValue"));
    }
    return pairs;
  }

  /**
   * The headers of an HttpCore 4 request or response.
   */
  public static Pair[] messageHeaders(Object message) {
    return headers(invoke(message, "getAllHeaders"));
  }

  /**
   * Takes the status, reason and headers of an HttpCore 4 response.
   */
  public static void readResponse(AbstractIoHttpRequest record, Object response) {
    Object statusLine = invoke(response, "getStatusLine");
    Object code = invoke(statusLine, "getStatusCode");
    record.__xr__setResponseCode(code instanceof Integer ? (Integer) code : 0);
    record.__xr__setResponseMessage((String) invoke(statusLine, "getReasonPhrase"));
    record.__xr__setResponseHeaders(messageHeaders(response));
  }
}
