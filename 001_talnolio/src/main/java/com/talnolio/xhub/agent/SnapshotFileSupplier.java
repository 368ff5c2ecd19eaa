/*
 * Source of a snapshot file, used by SnapshotEvent to reach and delete its file.
 */
package com.talnolio.xhub.agent;

public interface SnapshotFileSupplier {
    public SnapshotFile getFile();
}
