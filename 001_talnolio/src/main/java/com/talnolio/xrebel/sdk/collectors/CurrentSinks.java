package com.talnolio.xrebel.sdk.collectors;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.CollectorSinkFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.modules.XRebelUIListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The contexts active on each thread, innermost last. Contexts of the same type may nest; get
 * returns the innermost one. A context can also be dropped from another thread by its id.
 */
public class CurrentSinks {
  private static final Logger log = LoggerFactory.getLogger("Requests");

  private static volatile CollectorSinkFactory sinkFactory;
  private static volatile XRebelUIListener uiListener;

  private static final ThreadLocal<ThreadSinks> current = new ThreadLocal<ThreadSinks>() {
    @Override
    protected ThreadSinks initialValue() {
      return new ThreadSinks();
    }
  };

  /**
   * Active contexts by id, with the thread store that holds them.
   */
  private static final Map<UUID, ThreadSinks> activeContexts = new ConcurrentHashMap<>();

  public static void init(CollectorSinkFactory factory, XRebelUIListener listener) {
    sinkFactory = factory;
    uiListener = listener;
  }

  /**
   * Makes the supplied context active on this thread. Returns null when the supplier gives none,
   * and for an ORM call made inside another one (an entity manager method running the session's):
   * it is part of the outer call, which alone is reported.
   */
  public static <T extends CollectorContext> T start(ContextType type, Supplier<T> supplier) {
    if (type == ContextType.ORM && get(ContextType.ORM) != null) {
      return null;
    }
    T context = supplier.get();
    if (context == null) {
      return null;
    }
    // A request that starts on its own is traced as xrebel.traces.all says; nested ones take it
    // from their parent.
    CollectorSinkFactory factory = sinkFactory;
    if (factory != null && context instanceof RequestContext && ((RequestContext) context).parentContext == null) {
      context.isTraceEnabled = Boolean.TRUE.equals(factory.configuration.traceDataEnabled);
    }
    ThreadSinks sinks = current.get();
    sinks.push(type, context);
    activeContexts.put(context.contextId, sinks);
    log.trace("Started context {} #{}", type, context.contextId);
    return context;
  }

  /**
   * As start, but returns null (and starts nothing) when the filter rejects the context.
   */
  public static <T extends RequestContext> T start(ContextType type, Supplier<T> supplier, RequestContextFilter filter) {
    T context = supplier.get();
    if (context == null || (filter != null && !filter.shouldStartContext(context))) {
      return null;
    }
    final T started = context;
    return start(type, new Supplier<T>() {
      @Override
      public T get() {
        return started;
      }
    });
  }

  /**
   * The innermost active context of the type on this thread, or null.
   */
  @SuppressWarnings("unchecked")
  public static <T extends CollectorContext> T get(ContextType type) {
    return (T) current.get().find(type);
  }

  /**
   * Removes the context from the active ones and marks it stopped. A null context is ignored.
   */
  public static void stop(CollectorContext context) {
    if (context == null) {
      return;
    }
    removeFromActiveContexts(context.contextId);
    current.get().remove(context.contextId);
    if (!context.isStopped()) {
      context.stop();
    }
    log.trace("Stopped context #{}", context.contextId);
  }

  /**
   * The innermost active request-like context on this thread (not a trace or ORM context).
   */
  public static RequestContext getPrimaryContext() {
    return current.get().findPrimary();
  }

  /**
   * Where collected data goes: the primary context, else the innermost active context.
   */
  public static CollectorContext getAnyActiveContext() {
    ThreadSinks sinks = current.get();
    CollectorContext primary = sinks.findPrimary();
    return primary != null ? primary : sinks.innermost();
  }

  /**
   * Whether this thread works inside a followed request.
   */
  public static boolean isActive() {
    return getPrimaryContext() != null;
  }

  /**
   * Drops the context from whichever thread holds it; used when an async child times out.
   */
  public static void removeFromActiveContexts(UUID contextId) {
    ThreadSinks sinks = activeContexts.remove(contextId);
    if (sinks != null) {
      sinks.remove(contextId);
    }
  }

  private static class Entry {
    final ContextType type;
    final CollectorContext context;

    Entry(ContextType type, CollectorContext context) {
      this.type = type;
      this.context = context;
    }
  }

  /**
   * One thread's active contexts. Synchronized because contexts may be removed from other threads.
   */
  private static class ThreadSinks {
    private final List<Entry> entries = new ArrayList<>();

    synchronized void push(ContextType type, CollectorContext context) {
      entries.add(new Entry(type, context));
    }

    synchronized CollectorContext find(ContextType type) {
      for (int i = entries.size() - 1; i >= 0; i--) {
        if (entries.get(i).type == type) {
          return entries.get(i).context;
        }
      }
      return null;
    }

    synchronized RequestContext findPrimary() {
      for (int i = entries.size() - 1; i >= 0; i--) {
        Entry entry = entries.get(i);
        if (entry.type.isPrimary() && entry.context instanceof RequestContext) {
          return (RequestContext) entry.context;
        }
      }
      return null;
    }

    synchronized CollectorContext innermost() {
      return entries.isEmpty() ? null : entries.get(entries.size() - 1).context;
    }

    synchronized void remove(UUID contextId) {
      for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
        if (it.next().context.contextId.equals(contextId)) {
          it.remove();
          return;
        }
      }
    }
  }
}
