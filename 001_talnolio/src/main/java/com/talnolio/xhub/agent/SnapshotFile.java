package com.talnolio.xhub.agent;

import java.io.File;

/**
 * Represents a snapshot file on disk.
 */
public class SnapshotFile {
    public final File file;
    /**
     * Both the file and the temporary flag are fixed at construction.
     */
    public final boolean temporary;

    public SnapshotFile(File file, boolean temporary) {
        this.file = file;
        this.temporary = temporary;
    }
}
