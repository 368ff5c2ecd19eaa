package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

import java.util.concurrent.RunnableFuture;

public class FutureSnapshotFile implements SnapshotFileSupplier {
    private final static Logger logger = LoggerFactory.getLogger("SnapshotStorage");

    public final RunnableFuture<SnapshotFile> fileFuture;

    public FutureSnapshotFile(RunnableFuture<SnapshotFile> fileFuture) {
        this.fileFuture = fileFuture;
    }

    @Override
    public SnapshotFile getFile() {
        SnapshotFile snapshotFile;
        try {
            // Written by the first caller that needs it; the others wait with no timeout until it is ready.
            fileFuture.run();
            snapshotFile = fileFuture.get();
        } catch (Exception e) {
            // Any failure, including interruption or cancellation, is logged and then rethrown
            // unchecked.
            logger.error("Unable to obtain snapshot file", e);
            throw new RuntimeException(e);
        }
        return snapshotFile;
    }
}
