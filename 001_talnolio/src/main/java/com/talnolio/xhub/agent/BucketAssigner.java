/*
 * Maps an event to a bucket key through a KeyMapper and returns that key's UUID, created lazily in
 * an id map that other assigners may share, together with whether this assigner is seeing the key
 * for the first time.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.util.tuple.Pair;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This implements sampling for one {@link KeyMapper}, which tells us which
 * bucket inside the specific sampling context this event falls into.
 * 
 */
public class BucketAssigner<E, BI> {

  private final KeyMapper<E, BI> keyMapper;

  private final Map<BI, UUID> bucketIds;

  private final ConcurrentHashMap<BI, Boolean> seen = new ConcurrentHashMap<BI, Boolean>();

  public BucketAssigner(KeyMapper<E, BI> keyMapper, Map<BI, UUID> bucketIds) {
    this.keyMapper = keyMapper;
    this.bucketIds = bucketIds;
  }

  public Pair<UUID, Boolean> sample(E event, boolean forced) {
    BI bucketId = keyMapper.map(event);
    // When forced is true, the short-circuit skips markFirstSeen, so the bucket stays unmarked and
    // the next unforced event in it still reports true.
    return Pair.of(idFor(bucketId), !forced && markFirstSeen(bucketId));
  }

  private boolean markFirstSeen(BI key) {
    return seen.putIfAbsent(key, Boolean.TRUE) == null;
  }

  private UUID idFor(BI key) {
    UUID id = bucketIds.get(key);

    if (id == null) {
      synchronized (bucketIds) {
        id = bucketIds.get(key);

        if (id == null) {
          id = UUID.randomUUID();
          bucketIds.put(key, id);
        }
      }
    }

    return id;
  }

}
