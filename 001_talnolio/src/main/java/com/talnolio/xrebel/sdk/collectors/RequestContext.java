package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.appsourceinfo.AppSourceInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One followed unit of work (an HTTP request, a message, a scheduled task, an async child) with its
 * data, metadata and collected elements.
 */
public class RequestContext extends CollectorContext {

  public final RequestData requestData;
  public final ContextType contextType;
  public final AppSourceInfo appSourceInfo;

  public volatile RequestContext parentContext;
  public final int nestedDepth;
  public volatile Object remoteParentInfo;

  /**
   * Async children started under this context, and children started from this context's work but
   * joined elsewhere.
   */
  public final Collection<RequestContext> asyncContexts = new ConcurrentLinkedQueue<>();
  public final Collection<RequestContext> movedAsyncContexts = new ConcurrentLinkedQueue<>();

  /**
   * Kept on the root: all async children ever started, and those not yet finished.
   */
  public final AtomicInteger childCount = new AtomicInteger();
  public final AtomicInteger activeAsyncContextCount = new AtomicInteger();

  private final ConcurrentMap<Class<?>, Object> metadata = new ConcurrentHashMap<>();

  public RequestContext(RequestData requestData, ContextType contextType) {
    this(requestData, contextType, null, null);
  }

  public RequestContext(RequestData requestData, ContextType contextType, AppSourceInfo appSourceInfo) {
    this(requestData, contextType, appSourceInfo, null);
  }

  public RequestContext(RequestData requestData, ContextType contextType, RequestContext parent) {
    this(requestData, contextType, parent != null ? parent.appSourceInfo : null, parent);
  }

  private RequestContext(RequestData requestData, ContextType contextType, AppSourceInfo appSourceInfo, RequestContext parent) {
    this.requestData = requestData;
    this.contextType = contextType;
    this.appSourceInfo = appSourceInfo;
    this.parentContext = parent;
    this.rootContext = parent != null ? parent.rootContext : this;
    this.nestedDepth = parent != null ? parent.nestedDepth + 1 : 0;
    if (parent != null) {
      this.isTraceEnabled = parent.isTraceEnabled;
    }
  }

  public static RequestContext createHttpRequestContext(String method, String uri, String contextPath, String remoteAddr,
                                                        int localPort, String userAgent, String contentType, int contentLength,
                                                        boolean captureRequestData, Object request, AppSourceInfo appSourceInfo) {
    return new RequestContext(new HttpRequestData(method, uri, contextPath, remoteAddr, localPort, userAgent,
        contentType, contentLength, captureRequestData, request), ContextType.HTTP, appSourceInfo);
  }

  @SuppressWarnings("unchecked")
  public <T> T getMetadata(Class<T> cls) {
    return (T) metadata.get(cls);
  }

  public <T> void putMetadata(Class<T> cls, T value) {
    metadata.put(cls, value);
  }

  /**
   * The held collector, or an empty one that is not installed.
   */
  public <T> Collector<T> getCollectorOrEmpty(Class<T> cls) {
    Collector<T> collector = findCollector(cls);
    return collector != null ? collector : new CollectorImpl<T>();
  }

  /**
   * The held collector; a list-backed one is installed when there is none.
   */
  public <T> Collector<T> getCollectorOrDefault(Class<T> cls) {
    return getCollector(cls, new CollectorImpl<T>());
  }

  public boolean hasCollector(Class<?> cls) {
    return containsCollector(cls);
  }

  public <T> Collection<T> getElements(Class<T> cls) {
    Collector<T> collector = findCollector(cls);
    return collector != null ? collector.getAll() : Collections.<T>emptyList();
  }

  /**
   * True when no ancestor is still running (also for a context without parent).
   */
  public boolean allParentsStopped() {
    for (RequestContext parent = parentContext; parent != null; parent = parent.parentContext) {
      if (!parent.isStopped()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Marks the context stopped and stops the collectors that need it (the trace).
   */
  @Override
  public void stop() {
    super.stop();
    for (Collector<?> collector : allCollectors()) {
      Collector<?> resolved = resolve(collector);
      if (resolved instanceof Stoppable) {
        ((Stoppable) resolved).stop();
      }
    }
  }

  @Override
  public String toString() {
    return contextType + " #" + contextId;
  }
}
