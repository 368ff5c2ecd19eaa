/*
 * Recognises incoming requests that are part of a remotely traced transaction and attaches their
 * event metadata to the request context. A request qualifies only if it carries an event id, a
 * root id and a numeric project id equal to this agent's project id. In that case the response
 * echoes this request's own id back as the event id.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.remote.RemoteRequestHandler;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

import java.util.UUID;

@Singleton
public class RemoteEventHandler implements RemoteRequestHandler {

  private static final Logger log = LoggerFactory.getLogger("Remote Events");
  private final ProjectIdHolder projectIdHolder;

  @Inject
  public RemoteEventHandler(ProjectIdHolder projectIdHolder) {
    this.projectIdHolder = projectIdHolder;
  }

  @Override
  public void handleRequest(RequestContext context, XrHttpServletRequest request, XrHttpServletResponse response) {
    // Metadata is stored only when parsing succeeds, so contexts of ordinary requests carry no
    // RemoteEventMetadata entry.
    Optional<RemoteEventMetadata> remoteEventMetadata = parseRemoteEvent(context, request, response);
    if (remoteEventMetadata.isPresent()) {
      context.putMetadata(RemoteEventMetadata.class, remoteEventMetadata.get());
    }
  }

  private Optional<RemoteEventMetadata> parseRemoteEvent(RequestContext context, XrHttpServletRequest request, XrHttpServletResponse response) {
    Optional<String> encodedEventIdString = Optional.fromNullable(request.getHeader("X-QRebel-Event-Id"));
    if (encodedEventIdString.isPresent()) {
      String encodedRootEventIdString = request.getHeader("X-QRebel-Transaction-Root-Id");
      String encodedWarmupString = request.getHeader("X-QRebel-Warmup");

      Optional<Long> remoteProjectId = parseProjectId(request);
      // The project id is parsed first and the match is checked only when an id is present, so
      // matchesProjectId, which waits for the configuration, is not reached for requests without
      // that header. The Long is unboxed for the comparison with the stored long.
      if (remoteProjectId.isPresent() && this.projectIdHolder.matchesProjectId(remoteProjectId.get())
          && encodedRootEventIdString != null){
        // The header is set before the ids are parsed, so a request whose UUIDs turn out malformed
        // still gets this response header.
        response.setHeader("X-QRebel-Event-Id", context.requestData.requestId.toString());
        // UUID.fromString throws IllegalArgumentException for a malformed id; such a request is
        // logged and stays local. A missing warmup header parses as false.
        try {
          return Optional.of(new RemoteEventMetadata(
              UUID.fromString(encodedRootEventIdString),
              UUID.fromString(encodedEventIdString.get()),
              Boolean.parseBoolean(encodedWarmupString)
          ));
        } catch (IllegalArgumentException e) {
          log.error("Invalid remote event id, unable to associate remote event.");
        }
      }
    }
    return Optional.absent();
  }
  private Optional<Long> parseProjectId(XrHttpServletRequest request) {
    String remoteProjectIdString = request.getHeader("X-QRebel-Project-Id");
    try {
      // Guava's Optional.transform applies the parser immediately when a value is present, so a
      // bad number surfaces here as NumberFormatException. A missing header yields absent without
      // any logging.
      return Optional.fromNullable(remoteProjectIdString).transform(ProjectIdParser.getInstance());
    } catch (NumberFormatException e) {
      log.error("Invalid remote project id '{}', unable to associate remote event.", remoteProjectIdString);
      return Optional.absent();
    }
  }
}
