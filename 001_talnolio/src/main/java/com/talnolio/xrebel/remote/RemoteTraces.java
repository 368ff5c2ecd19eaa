package com.talnolio.xrebel.remote;

import java.util.List;
import java.util.UUID;

/**
 * Time that other (remote) services spent on the IO queries of a trace.
 */
public interface RemoteTraces {

  /**
   * @param ioIds ids of the IO queries one trace node issued, may be null
   * @return the time in nanoseconds that the remote side spent on them
   */
  long getRemoteTime(List<UUID> ioIds);
}
