/*
 * Destination for snapshot events; an expired sink makes SnapshotDelivery fetch new configuration
 * before writing.
 */
package com.talnolio.xhub.agent;

import java.io.IOException;

public interface SnapshotSink {

  boolean isExpired();

  void write(SnapshotEvent event) throws IOException;

}
