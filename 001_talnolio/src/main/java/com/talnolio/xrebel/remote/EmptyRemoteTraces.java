package com.talnolio.xrebel.remote;

import java.util.List;
import java.util.UUID;

/**
 * No remote data: all the time of a node stays its own.
 */
public class EmptyRemoteTraces implements RemoteTraces {

  @Override
  public long getRemoteTime(List<UUID> ioIds) {
    return 0L;
  }
}
