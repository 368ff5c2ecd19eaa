/*
 * Holds a pending fetch of request data from a remote side, tagged with a remote id and the query
 * id of the call that started it. getRemoteContexts waits at most the timeout for the future. On
 * success it returns the future's list; on any failure it logs and returns an empty list.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.RequestDataWire;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RemoteEvent {

  private static final Logger log = LoggerFactory.getLogger("Remote");

  public final UUID remoteId;
  public final UUID queryId;
  private final Future<List<RequestDataWire>> remoteContextsFuture;
  /**
   * Read as seconds by getRemoteContexts. With 0, a future that is not yet done times out at once.
   */
  private final int timeout;

  public RemoteEvent(UUID remoteId, UUID queryId, Future<List<RequestDataWire>> remoteContextsFuture, int timeout) {
    this.remoteId = remoteId;
    this.queryId = queryId;
    this.remoteContextsFuture = remoteContextsFuture;
    this.timeout = timeout;
  }

  public List<RequestDataWire> getRemoteContexts() {
    try {
      // Blocks the calling thread for up to timeout seconds.
      return remoteContextsFuture.get(timeout, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      Throwable t = e.getCause();
      // An IOException or IllegalStateException cause is logged as a warning and any other cause
      // as an error. Both log the wrapping ExecutionException.
      if (t instanceof IOException || t instanceof IllegalStateException) {
        logWarning(e);
      } else {
        logError(e);
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag that get cleared, so code further up can still see the
      // interruption.
      Thread.currentThread().interrupt();
      logError(e);
    } catch (TimeoutException e) {
      // A timeout counts as a warning, not an error.
      logWarning(e);
    }
    // Reached only after one of the caught exceptions, so callers get an empty list rather than an
    // exception.
    return Collections.emptyList();
  }

  private void logError(Exception e) {
    log.error("Failed to get remote request for: " + remoteId, e);
  }

  private void logWarning(Exception e) {
    log.warn("Failed to get remote request for: " + remoteId, e);
  }

}
