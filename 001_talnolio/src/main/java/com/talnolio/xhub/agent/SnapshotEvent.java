/*
 * Pairs an event key with a supplier of the file that holds its snapshot data.
 */
package com.talnolio.xhub.agent;

public class SnapshotEvent {
    public final EventKey snapshot;
    public final SnapshotFileSupplier fileSupplier;

    public SnapshotEvent(EventKey snapshot, SnapshotFileSupplier fileSupplier) {
        this.snapshot = snapshot;
        this.fileSupplier = fileSupplier;
    }

    public void deleteFile() {
        // getFile may have to create the file first, as FutureSnapshotFile does. The boolean
        // result of delete is ignored.
        fileSupplier.getFile().file.delete();
    }
}
