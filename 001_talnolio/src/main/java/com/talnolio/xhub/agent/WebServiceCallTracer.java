package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.warmup.rpi.WarmupContext;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.HttpIOQuery;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;
import com.talnolio.xrebel.sdk.io.http.XrHttpRequest;
import com.talnolio.xrebel.sdk.io.http.XrIoHttpRequest;

import java.util.UUID;

@Singleton
public class WebServiceCallTracer implements WebServiceCallListener {
  private final ProjectIdHolder projectIdHolder;

  @Inject
  public WebServiceCallTracer(ProjectIdHolder projectIdHolder){
    this.projectIdHolder = projectIdHolder;
  }

  @Override
  public void beforeCall(XrHttpRequest request, UUID ioQueryId) {
    final CollectorContext collectorContext = CurrentSinks.getPrimaryContext();
    // Without a primary context whose root is a RequestContext, the outgoing call gets no headers
    // at all.
    if (collectorContext != null && collectorContext.rootContext instanceof RequestContext) {
      RequestContext rootRequestContext = (RequestContext) collectorContext.rootContext;
      RemoteEventMetadata remoteEventMetadata = rootRequestContext.getMetadata(RemoteEventMetadata.class);
      TransactionRootRef eventTraceInfo;
      // A request that arrived as a remote event passes on the incoming root id and warmup flag;
      // otherwise the current request is itself the transaction root.
      if (remoteEventMetadata != null) {
        eventTraceInfo = remoteEventMetadata.toEventTraceInfo();
      } else {
        eventTraceInfo = new TransactionRootRef(rootRequestContext.requestData.requestId, false);
      }

      // current event ID should become parent event id of all outgoing web service calls
      request.setHeader("X-QRebel-Event-Id", rootRequestContext.requestData.requestId.toString());
      // transaction ID should be propagated as well
      request.setHeader("X-QRebel-Transaction-Root-Id", eventTraceInfo.requestId.toString());
      // May wait in awaitConfig until a project id is known.
      request.setHeader("X-QRebel-Project-Id", String.valueOf(projectIdHolder.requireProjectId()));

      // set warmup header, if necessary
      if (eventTraceInfo.warmup || tryMarkWarmup(collectorContext, ioQueryId)) {
        request.setHeader("X-QRebel-Warmup", Boolean.TRUE.toString());
      }
    }
  }

  @Override
  public void afterCall(XrIoHttpRequest request, HttpIOQuery query) {
    // nothing
  }

  /**
   * Try to mark the query as triggered during a warmup process.
   *
   * @return true if the query was marked as part of a warmup process
   */
  private boolean tryMarkWarmup(CollectorContext collectorContext, UUID ioQueryId) {
    // tag the query as part of the warmup
    final InvocationTimer warmupMetadata = WarmupContext.getWarmupMetadata(collectorContext);
    if(warmupMetadata != null && warmupMetadata.isActive()) {
      warmupMetadata.addUuid(ioQueryId);
      return true;
    } else {
      return false;
    }
  }
}
