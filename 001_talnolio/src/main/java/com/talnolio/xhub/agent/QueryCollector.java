/*
 * Collects IO queries by grouping them first by hashCode and then by duration bucket, keeping one
 * representative query per group whose totals absorb later matches. HashBucket is an inner class
 * so that it can raise the outer totalQueries count, and all collectors share one DurationBuckets.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.collections.IntKeyMap;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.io.IOQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryCollector implements Collector {
  private final static DurationBuckets durationBuckets = new DurationBuckets();

  private final Map<Integer, HashBucket> hashBuckets = new HashMap<>();
  /**
   * Counts stored representatives rather than every collected query, so count() can be lower than
   * the number of add calls.
   */
  private int totalQueries = 0;

  public boolean collect(final IOQuery query) {
    final int hashCode = query.hashCode();
    HashBucket bucket = hashBuckets.get(hashCode);
    if (bucket == null) {
      bucket = new HashBucket();
      hashBuckets.put(hashCode, bucket);
    }
    return bucket.add(query);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Collection<IOQuery> getAll() {
    final List<IOQuery> answer = new ArrayList<IOQuery>(hashBuckets.size());
    for (final HashBucket bucket : hashBuckets.values()) {
      bucket.collectInto(answer);
    }
    return answer;
  }

  @Override
  public int count() {
    return totalQueries;
  }

  @Override
  public boolean add(Object o) {
    return this.collect((IOQuery) o);
  }

  private class HashBucket {
    private final IntKeyMap<IOQuery> queries = new IntKeyMap<>(8);

    public boolean add(final IOQuery query) {
      final Integer bucket = durationBuckets.bucketOf(query);
      IOQuery existing = queries.get(bucket);
      // The first query in a group becomes the representative and adds its own duration and rows
      // to its totals, after which collect returns true.
      if (existing == null) {
        queries.put(bucket, query);
        totalQueries++;

        query.totalDuration.addAndGet(query.duration);
        query.totalRows.addAndGet(query.numRowsProcessed);

        return true;
      } else {
        // Each later query in the same group only raises the representative's count and totals,
        // and the call returns false. For example, two 3 ms queries with equal hashCode both fall
        // in bucket 1 and leave a single stored query.
        existing.totalCount.incrementAndGet();
        existing.totalDuration.addAndGet(query.duration);
        existing.totalRows.addAndGet(query.numRowsProcessed);

        return false;
      }
    }

    @SuppressWarnings("unchecked")
    public void collectInto(final List<IOQuery> queries) {
      for (IntKeyMap.Entry entry : this.queries) {
        ((List) queries).add(entry.value);
      }
    }
  }

}
