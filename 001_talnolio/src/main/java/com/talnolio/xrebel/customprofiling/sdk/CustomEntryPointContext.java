/*
 * Starts and stops request contexts for custom profiling entry points. Guice injection fills
 * static fields through the constructor, so the static start and stop work only after the
 * singleton exists. start either merges the entry point's name into an existing primary request
 * context or opens a CUSTOM context through CurrentSinks. stop notifies listeners, finishes the
 * request and closes the context. Each entry point index names a given context at most once.
 */
package com.talnolio.xrebel.customprofiling.sdk;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.customprofiling.EntryPointInfos;
import com.talnolio.xrebel.customprofiling.TemplateContext;
import com.talnolio.xrebel.customprofiling.nametemplates.NameTemplateRenderer;
import com.talnolio.xrebel.profilingconf.EntryPointName;
import com.talnolio.xrebel.sdk.CustomEndpointData;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.appsourceinfo.EntryPointClassAppSourceInfo;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.util.LinkedHashSet;
import java.util.Set;

@Singleton
public class CustomEntryPointContext {

  /**
   * These are static so that the static start and stop can reach them; they stay null until the
   * injected constructor runs.
   */
  private static RequestFinisher requestFinisher;
  private static RequestContextListeners contextListeners;
  private static RequestContextFilter contextFilter;
  private static EntryPointInfos entryPointInfos;
  private static NameTemplateRenderer nameRenderer = new NameTemplateRenderer();

  @Inject
  public CustomEntryPointContext(RequestFinisher finisher, RequestContextListeners listeners,
                                 RequestContextFilter filter, EntryPointInfos infos) {
    requestFinisher = finisher;
    contextListeners = listeners;
    contextFilter = filter;
    entryPointInfos = infos;
  }

  /**
   * Returns null when it only renamed an existing context, when the class matches the internal
   * blacklist, or when CurrentSinks.start gave no context; stop accepts that null.
   */
  public static RequestContext start(int index, Class<?> caller) {

    // The index is one that register returned for this entry point.
    EntryPointInfos.EntryPointInfo info = entryPointInfos.get(index);

    // first check if there is a primary context
    CollectorContext primaryContext = CurrentSinks.getPrimaryContext();
    // A primary context that is not a RequestContext does not stop this method; it falls through
    // and tries to start a new context.
    if (primaryContext instanceof RequestContext) {
      // only apply the entry point name to the existing context
      setEntryPointNameIfPresent(info, (RequestContext) primaryContext, index);
      return null;
      // Custom context should never be "nested" under other contexts
    }

    // This check comes after the primary-context branch, so a blacklisted entry point can still
    // name an outer request context.
    if (ClassNameFilter.ztInternalBlacklist.matches(info.className)) // don't start a context for this entry point
      return null;

    // finally start a context
    RequestContext ctx = CurrentSinks.start(ContextType.CUSTOM,
        () -> new RequestContext(
              new CustomEndpointData(info.className, info.methodName),
              ContextType.CUSTOM,
              new EntryPointClassAppSourceInfo(caller)
            ),
        contextFilter);
    // the context may not have been started
    if (ctx != null) {
      // The name metadata is set before onContextStarted is called.
      setEntryPointNameIfPresent(info, ctx, index);
      contextListeners.onContextStarted(ctx, info.rootMethodInfo);
    }

    return ctx;
  }

  /**
   * For example, entry points 3 then 3 again on one context apply the name once, while 3 then 5
   * both apply.
   */
  private static void setEntryPointNameIfPresent(EntryPointInfos.EntryPointInfo info, RequestContext ctx, int index) {

    EntryPointInfosIndexHolder holder = ctx.getMetadata(EntryPointInfosIndexHolder.class);
    // make sure the name has not been applied multiple times for the same entry point
    if (holder != null && holder.isPresent(index))
      return;
    if (holder == null) {
      holder = new EntryPointInfosIndexHolder();
      ctx.putMetadata(EntryPointInfosIndexHolder.class, holder);
    }
    holder.add(index);

    // With no name template, the index is still recorded, so later calls with it return early.
    if (info.entryPointName.isPresent()) {
      EntryPointName existingName = ctx.getMetadata(EntryPointName.class);

      EntryPointName name = info.entryPointName.get();
      EntryPointName newName =
        new EntryPointName(renderName(name, info, ctx), name.absolute);

      EntryPointName result;
      if (existingName == null) {
        result = newName;
      }
      else {
        // For example, an existing relative "/api" plus a new absolute "/x" gives "/x"; plus a new
        // relative "/x" it gives "/api/x" and keeps the existing absolute flag.
        if (newName.absolute) {
          // never combine relative with absolute
          result = newName;
        }
        else {
          result =
            new EntryPointName(existingName.text + newName.text, existingName.absolute);
        }
      }

      ctx.putMetadata(EntryPointName.class, result);
    }
  }

  private static String renderName(EntryPointName name, EntryPointInfos.EntryPointInfo info, RequestContext ctx) {

    // pass the request data to the template only if it is an http request
    HttpRequestData maybeHttpRequest = ctx.requestData instanceof HttpRequestData
      ? ((HttpRequestData) ctx.requestData)
      : null;

    return nameRenderer.render(name, new TemplateContext(maybeHttpRequest, info));
  }

  /**
   * Null from start is ignored; otherwise listeners are told first, then the request is finished,
   * then CurrentSinks.stop closes the context.
   */
  public static void stop(RequestContext ctx) {
    if (ctx != null) {
      contextListeners.onContextStopped(ctx);
      requestFinisher.finish(ctx);
      CurrentSinks.stop(ctx);
    }
  }

  private static class EntryPointInfosIndexHolder {
    private final Set<Integer> indices = new LinkedHashSet<>(1);

    boolean isPresent(int index) {
      return indices.contains(index);
    }

    void add(int index) {
      indices.add(index);
    }
  }
}
