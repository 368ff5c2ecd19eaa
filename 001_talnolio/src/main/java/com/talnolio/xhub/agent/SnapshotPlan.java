/*
 * Holds one finished event's key and snapshot, and turns them into a task that writes the snapshot
 * to disk. withBuckets returns a new plan carrying the sampling result and leaves this one
 * unchanged. createSnapshotTask works out the sampled form at once, on the calling thread. The
 * returned Callable, when run, fills in a missing project id and writes gzipped JSON through the
 * shared ObjectMapper into a file that SnapshotStorage provides.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xhub.agent.bundled.protocol.IncomingEventSnapshot;
import com.talnolio.xhub.agent.bundled.protocol.Sampling;
import com.talnolio.xhub.agent.bundled.protocol.summaries.ExceptionSummary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

/**
 * One event ready to be written: its key and its snapshot. Once sampled, a snapshot that was not
 * chosen keeps only its stats; a chosen one carries the buckets it was sampled into.
 */
public class SnapshotPlan {

  /**
   * Its id is used as the prefix of the snapshot file name.
   */
  public final EventKey event;
  private final IncomingEventSnapshot snapshot;
  /**
   * Null until withBuckets is called; the snapshot is then written as built.
   */
  private final SamplingBuckets buckets;
  private final SnapshotStorage storage;
  private final ObjectMapper objectMapper;
  private final ProjectIdHolder projectIds;

  public SnapshotPlan(EventKey event, IncomingEventSnapshot snapshot, SnapshotStorage storage, ObjectMapper objectMapper, ProjectIdHolder projectIds) {
    this(event, snapshot, null, storage, objectMapper, projectIds);
  }

  private SnapshotPlan(EventKey event, IncomingEventSnapshot snapshot, SamplingBuckets buckets, SnapshotStorage storage, ObjectMapper objectMapper,
                       ProjectIdHolder projectIds) {
    this.event = event;
    this.snapshot = snapshot;
    this.buckets = buckets;
    this.storage = storage;
    this.objectMapper = objectMapper;
    this.projectIds = projectIds;
  }

  public SnapshotPlan withBuckets(SamplingBuckets buckets) {
    return new SnapshotPlan(event, snapshot, buckets, storage, objectMapper, projectIds);
  }

  /**
   * Writes the snapshot as gzipped JSON to a new temporary file. One made before the hub's config
   * answered takes the project id that the config named since.
   */
  public Callable<SnapshotFile> createSnapshotTask() {
    // Evaluated here, not inside call(), so the task only serialises a snapshot that is already
    // fixed.
    final IncomingEventSnapshot sampled = sampledSnapshot();
    return new Callable<SnapshotFile>() {
      @Override
      public SnapshotFile call() throws Exception {
        // A project id of 0 is replaced by the holder's current id at write time. Sampling info is
        // passed through so a sampled snapshot keeps its bucket ids.
        IncomingEventSnapshot toWrite = sampled.projectId != 0 ? sampled : new IncomingEventSnapshot(projectIds.getProjectId(),
            sampled.appInfo, sampled.eventStats, sampled.runInfo, sampled.rootEvent, sampled.samplingInfo);
        File file = storage.createFile(event.id.toString());
        // Closing the GZIP stream writes the gzip trailer; without the try-with-resources the file
        // would be an incomplete archive.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
          objectMapper.writeValue(out, toWrite);
        }
        return new SnapshotFile(file, true);
      }
    };
  }

  private IncomingEventSnapshot sampledSnapshot() {
    if (buckets == null) {
      return snapshot;
    }
    if (!buckets.sampled) {
      return snapshot.stripRootEvent();
    }
    Map<Sampling.BucketKind, UUID> bucketIds = new EnumMap<Sampling.BucketKind, UUID>(Sampling.BucketKind.class);
    bucketIds.put(Sampling.BucketKind.DURATION, buckets.latencyBucket);
    bucketIds.put(Sampling.BucketKind.IO, buckets.ioBucket);

    // Exception bucket ids are matched by position. With 3 exceptions and 2 bucket ids, the first
    // two get ids 0 and 1 and the third is kept unchanged.
    List<ExceptionSummary> exceptions = new ArrayList<ExceptionSummary>(snapshot.eventStats.exceptions.size());
    for (int i = 0; i < snapshot.eventStats.exceptions.size(); i++) {
      ExceptionSummary exception = snapshot.eventStats.exceptions.get(i);
      exceptions.add(i < buckets.exceptionBuckets.size() ? exception.withSamplingBucketId(buckets.exceptionBuckets.get(i)) : exception);
    }
    // The Sampling info maps DURATION to the latency bucket and IO to the IO bucket.
    return snapshot.withSamplingInfo(snapshot.eventStats.withExceptions(exceptions), new Sampling(bucketIds));
  }
}
