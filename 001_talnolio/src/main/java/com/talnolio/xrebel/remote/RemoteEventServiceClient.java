package com.talnolio.xrebel.remote;

import com.talnolio.xrebel.sdk.collectors.CollectorContext;

/**
 * Looks up traces recorded by a remote event service for one collector context.
 */
public interface RemoteEventServiceClient {

  /**
   * Returns the remote traces for the supplied collector context.
   */
  public RemoteTraces fetchTraces(CollectorContext cc);

}
