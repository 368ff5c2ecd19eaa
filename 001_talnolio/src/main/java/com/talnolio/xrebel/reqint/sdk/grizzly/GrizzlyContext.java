package com.talnolio.xrebel.reqint.sdk.grizzly;

import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.traces.RootMethodInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Called from the patched Grizzly HttpHandler code. A Grizzly request is no servlet request, so it
 * is handed on wrapped in a GrizzlyRequest. One request per thread: the raw request is fired once
 * per Grizzly request, the outermost handler's service starts it and its end finishes it. Grizzly
 * 2.4 runs the service on a worker thread when runService is called on a selector thread; the raw
 * request is then fired on the worker, where the service starts and ends.
 */
public class GrizzlyContext {

  private static final PseudoServletContext context = new PseudoServletContext("/", "/");
  private static final ThreadLocal<GrizzlyRequest> current = new ThreadLocal<GrizzlyRequest>();

  /**
   * @return true when the request was answered here and the handler must not run
   */
  public static boolean handleRawRequest(Object request, Object response) {
    GrizzlyRequest active = current.get();
    if (active != null && active.request == request || servedElsewhere(request)) {
      return false;
    }
    return fireRawRequest(request, response);
  }

  private static boolean fireRawRequest(Object request, Object response) {
    GrizzlyRequest wrapper = new GrizzlyRequest(request);
    current.set(wrapper);
    boolean handled = RequestIntegrationFactory.getInstance().fireRawRequest(context, wrapper, response);
    if (handled) {
      current.remove();
    }
    return handled;
  }

  /**
   * @return true when this handler's service starts the request; only then is stopTrace called
   */
  public static boolean startTrace(String handlerClass, Object request, Object response) {
    GrizzlyRequest active = current.get();
    if ((active == null || active.request != request) && !fireRawRequest(request, response)) {
      active = current.get();
    }
    if (active == null || active.request != request || active.started) {
      return false;
    }
    active.started = true;
    RequestIntegrationFactory.getInstance().fireBeforeRequest(context, active, new RootMethodInfo(handlerClass + ".service", ""));
    return true;
  }

  /**
   * After startTrace: true when the raw request it fired answered the request, so the handler must
   * not run; otherwise the request is still this thread's.
   */
  public static boolean answered(Object request) {
    GrizzlyRequest active = current.get();
    return active == null || active.request != request;
  }

  /**
   * True when Grizzly hands the service of this request to an executor (Grizzly 2.4
   * Request.getRequestExecutorProvider().getExecutor(request), as HttpHandler.runService asks); an
   * older Grizzly without that method serves it on this thread.
   */
  private static boolean servedElsewhere(Object request) {
    try {
      Method getProvider = request.getClass().getMethod("getRequestExecutorProvider");
      Object provider = getProvider.invoke(request);
      return provider != null && getProvider.getReturnType().getMethod("getExecutor", getProvider.getDeclaringClass())
          .invoke(provider, request) != null;
    } catch (ReflectiveOperationException | RuntimeException e) {
      return false;
    }
  }

  public static void stopTrace(String handlerClass) {
    current.remove();
    RequestIntegration integration = RequestIntegrationFactory.getInstance();
    integration.fireRequestFinally(context);
  }

  /**
   * Reads a Grizzly Request (org.glassfish.grizzly.http.server.Request) through reflection; the
   * agent cannot link against the application's Grizzly classes.
   */
  static class GrizzlyRequest implements XrHttpServletRequest {
    final Object request;
    volatile boolean started;
    private volatile HttpServletRequestInterceptor interceptor;

    GrizzlyRequest(Object request) {
      this.request = request;
    }

    private Object call(String name, Class<?>[] types, Object... args) {
      try {
        Method method = request.getClass().getMethod(name, types);
        return method.invoke(request, args);
      } catch (InvocationTargetException e) {
        Throwable cause = e.getCause();
        throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }

    private Object call(String name) {
      return call(name, new Class<?>[0]);
    }

    private Object call(String name, String arg) {
      return call(name, new Class<?>[] {String.class}, arg);
    }

    private static Enumeration<String> toEnumeration(Object iterable) {
      List<String> values = new ArrayList<String>();
      if (iterable instanceof Iterable) {
        for (Object value : (Iterable<?>) iterable) {
          values.add(String.valueOf(value));
        }
      }
      return Collections.enumeration(values);
    }

    @Override
    public String getRequestURI() {
      return (String) call("getRequestURI");
    }

    @Override
    public String getQueryString() {
      return (String) call("getQueryString");
    }

    @Override
    public StringBuffer getRequestURL() {
      Object url = call("getRequestURL");
      return url == null ? null : new StringBuffer(url.toString());
    }

    @Override
    public Object getAttribute(String key) {
      return call("getAttribute", key);
    }

    @Override
    public void setAttribute(String key, Object value) {
      call("setAttribute", new Class<?>[] {String.class, Object.class}, key, value);
    }

    @Override
    public String getParameter(String key) {
      return (String) call("getParameter", key);
    }

    @Override
    public String getContextPath() {
      return (String) call("getContextPath");
    }

    @Override
    public BufferedReader getReader() throws IOException {
      Reader reader = (Reader) call("getReader");
      return reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
    }

    @Override
    public String getMethod() {
      // a Grizzly Method object; its text is the method name
      Object method = call("getMethod");
      return method == null ? null : method.toString();
    }

    @Override
    public String getHeader(String key) {
      return (String) call("getHeader", key);
    }

    @Override
    public Enumeration<String> getHeaders(String key) {
      return toEnumeration(call("getHeaders", key));
    }

    @Override
    public String getContentType() {
      return (String) call("getContentType");
    }

    @Override
    public String getCharacterEncoding() {
      return (String) call("getCharacterEncoding");
    }

    @Override
    public int getContentLength() {
      return (Integer) call("getContentLength");
    }

    @Override
    public int getLocalPort() {
      return (Integer) call("getLocalPort");
    }

    @Override
    public String getRemoteAddr() {
      return (String) call("getRemoteAddr");
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String[]> getParameterMap() {
      return (Map<String, String[]>) call("getParameterMap");
    }

    @Override
    public Enumeration<String> getHeaderNames() {
      return toEnumeration(call("getHeaderNames"));
    }

    @Override
    public void setXRebelInterceptor(HttpServletRequestInterceptor interceptor) {
      this.interceptor = interceptor;
    }

    @Override
    public HttpServletRequestInterceptor getXRebelInterceptor() {
      return interceptor;
    }

    @Override
    public String getServletPath() {
      return (String) call("getHttpHandlerPath");
    }

    @Override
    public String getPathInfo() {
      return (String) call("getPathInfo");
    }

    @Override
    public void setCharacterEncoding(String newCharacterEncoding) {
      call("setCharacterEncoding", newCharacterEncoding);
    }
  }
}
