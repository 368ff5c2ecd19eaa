package com.talnolio.xrebel.exceptions.sdk;

import com.talnolio.xhub.agent.ThrowableCauseIterator;
import com.talnolio.xhub.agent.bundled.com.google.common.collect.MapMaker;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.logging.sdk.ThrowableStackTraceProvider;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.ThrowableData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

/**
 * Records the exceptions of the request running on the thread. The patched Throwable calls
 * {@link #registerException(Throwable, StackTraceElement[])} whenever its stack is read; each
 * instance is recorded once, with its cause chain.
 */
@Singleton
public class ExceptionRegistry implements ThrowableStackTraceProvider {

  private static final Logger log = LoggerFactory.getLogger("Exceptions");

  /**
   * Set while the registry itself reads stacks, so those reads register nothing.
   */
  private static final ThreadLocal<Boolean> busy = new ThreadLocal<Boolean>();

  private final ConcurrentMap<Throwable, Boolean> registered = new MapMaker().weakKeys().makeMap();

  /**
   * Called from inside Throwable with the stack it is about to hand out, which is returned as it
   * is.
   */
  public StackTraceElement[] registerException(Throwable t, StackTraceElement[] stackTrace) {
    if (busy.get() == null) {
      busy.set(Boolean.TRUE);
      try {
        register(t, stackTrace);
      } catch (Throwable e) {
        log.trace("Failed to register exception", e);
      } finally {
        busy.remove();
      }
    }
    return stackTrace;
  }

  public void registerException(Throwable t) {
    registerException(t, getStackTrace(t));
  }

  /**
   * The stack of the throwable, without registering it.
   */
  @Override
  public StackTraceElement[] getStackTrace(Throwable t) {
    Boolean outer = busy.get();
    busy.set(Boolean.TRUE);
    try {
      return t.getStackTrace();
    } finally {
      if (outer == null) {
        busy.remove();
      }
    }
  }

  private void register(Throwable t, StackTraceElement[] stackTrace) {
    RequestContext context = CurrentSinks.getPrimaryContext();
    if (context == null || context.isStopped() || registered.putIfAbsent(t, Boolean.TRUE) != null) {
      return;
    }

    List<Throwable> chain = new ArrayList<Throwable>();
    for (ThrowableCauseIterator it = new ThrowableCauseIterator(t); it.hasNext(); ) {
      chain.add(it.nextThrowable());
    }
    // built from the innermost cause outwards
    ThrowableData data = null;
    for (int i = chain.size() - 1; i >= 0; i--) {
      Throwable e = chain.get(i);
      data = new ThrowableData(e, i == 0 ? stackTrace : e.getStackTrace(), data);
    }

    log.trace("Registered {} under Request #{}", t, context.contextId);
    context.getCollectorOrDefault(ThrowableData.class).add(data);
  }
}
