package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xrebel.sdk.util.UUIDProvider;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Something that collects data while it is active on a thread: a request, a trace, an ORM call.
 * Collectors are kept per element class.
 */
public abstract class CollectorContext {

  public final UUID contextId = UUIDProvider.generate();

  /**
   * Logs this context's tracing at info level instead of trace level.
   */
  public boolean isTraceEnabled;

  /**
   * The request this context belongs to; a root RequestContext points to itself.
   */
  public RequestContext rootContext;

  private volatile boolean stopped;

  private final ConcurrentMap<Class<?>, Collector<?>> collectors = new ConcurrentHashMap<>();

  protected CollectorContext() {
  }

  protected CollectorContext(RequestContext rootContext) {
    this.rootContext = rootContext;
  }

  public boolean isStopped() {
    return stopped;
  }

  public void stop() {
    stopped = true;
  }

  /**
   * Returns the collector already held for the class, or installs the given one. A
   * LazyInitializeCollector is stored as is and resolved to its real collector when handed out.
   */
  @SuppressWarnings("unchecked")
  public <T> Collector<T> getCollector(Class<T> cls, Collector<T> installIfAbsent) {
    Collector<T> existing = (Collector<T>) collectors.putIfAbsent(cls, installIfAbsent);
    return resolve(existing != null ? existing : installIfAbsent);
  }

  public int getElementCount(Class<?> cls) {
    Collector<?> collector = findCollector(cls);
    return collector == null ? 0 : collector.count();
  }

  @SuppressWarnings("unchecked")
  protected <T> Collector<T> findCollector(Class<T> cls) {
    return resolve((Collector<T>) collectors.get(cls));
  }

  protected boolean containsCollector(Class<?> cls) {
    return collectors.containsKey(cls);
  }

  protected Iterable<Collector<?>> allCollectors() {
    return collectors.values();
  }

  @SuppressWarnings("unchecked")
  static <T> Collector<T> resolve(Collector<T> collector) {
    if (collector instanceof LazyInitializeCollector) {
      return ((LazyInitializeCollector<T>) collector).getDelegate();
    }
    return collector;
  }
}
