/*
 * Event data for a finished request, ready to report: the local `RequestEventData` plus the app
 * info, the event data of its async children and metadata pulled from the request context.
 * `EventDataCollector` builds it and keeps it only when `hasData` is true. The getters derive
 * root, parent and flag values from the remote-event metadata when present.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.protocol.AppInfo;
import com.talnolio.xhub.agent.bundled.xrprotocol.Event;
import com.talnolio.xrebel.customprofiling.EntryPointInfos;
import com.talnolio.xrebel.customprofiling.TemplateContext;
import com.talnolio.xrebel.http.EventMappings;
import com.talnolio.xrebel.profilingconf.EntryPointName;
import com.talnolio.xrebel.sdk.CustomEndpointData;
import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.collectors.RequestContext;

import java.util.List;
import java.util.UUID;

public class EnrichedEventData extends RequestEventData {

  public final AppInfo appInfo;

  public final RemoteEventMetadata asyncMetadata;
  public final EventMappings eventMappings;
  public final HttpRequestData httpRequestData;
  public final CustomEndpointData customEndpointData;

  public final List<RequestEventData> asyncChildren;

  public EnrichedEventData(AppInfo appInfo, RequestContext requestContext, TraceSnapshot traceSnapshot, List<Event> ioEvents, int otherEventCount, List<Event> connectionEvents, List<RequestEventData> asyncChildren) {
    super(requestContext, ioEvents, otherEventCount, connectionEvents);
    // Replaces the inherited empty default with the snapshot built by the collector.
    this.traceResult = traceSnapshot;
    this.appInfo = appInfo;

    this.asyncChildren = asyncChildren;

    // Both metadata lookups can be null; a null `asyncMetadata` marks a request that did not come
    // in as a remote event.
    this.asyncMetadata = requestContext.getMetadata(RemoteEventMetadata.class);
    this.eventMappings = requestContext.getMetadata(EventMappings.class);

    // Each field is null unless the request data is of that type.
    this.httpRequestData = requestContext.requestData instanceof HttpRequestData ? (HttpRequestData) requestContext.requestData : null;
    this.customEndpointData = requestContext.requestData instanceof CustomEndpointData ? (CustomEndpointData) requestContext.requestData : null;
  }

  /**
   * I/O events count only through `otherEventCount`, so a request whose only I/O is JPA or
   * Hibernate needs one of the other conditions to be kept.
   */
  public boolean hasData() {
    return asyncMetadata != null
        || traceResult.hasNode()
        || otherEventCount > 0
        || !connectionEvents.isEmpty();
  }

  /**
   * A remote event belongs to the caller's transaction, so it takes that root; otherwise the
   * request is its own root.
   */
  public UUID getRootId() {
    return asyncMetadata != null ? asyncMetadata.transactionRootId : getRequestId();
  }

  public UUID getParentId() {
    return asyncMetadata != null ? asyncMetadata.eventId : null;
  }

  public boolean isFlagged() {
    return asyncMetadata != null && asyncMetadata.warmup;
  }

  public Optional<EntryPointName> getEntryPointName() {
    return Optional.fromNullable(requestContext.getMetadata(EntryPointName.class));
  }

  /**
   * Entry point info is built only for custom endpoints, with class and method set and the other
   * fields null or false.
   */
  public TemplateContext getCustomProfilingData() {
    EntryPointInfos.EntryPointInfo entryPointInfo =
        customEndpointData != null ? new EntryPointInfos.EntryPointInfo(customEndpointData.endpointClass, customEndpointData.endpointMethod, null, null, false) : null;
    return new TemplateContext(httpRequestData, entryPointInfo);
  }
}
