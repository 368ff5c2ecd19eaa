/*
 * Keeps running timing statistics in a Java Preferences node so that history outlives the process,
 * and turns them into IOStats for reporting. Both public methods are synchronized on the store, so
 * a read, update and write of a stat never interleaves with another from this instance. Each
 * recording first syncs the node to pick up stored values, loads or creates a TimingStats, records
 * the new value, writes min, max, count and sum back into a child node named after the stat, and
 * finally syncs again to commit. Storage failures are logged and never thrown to callers.
 */
package com.talnolio.xrebel.stats;

import com.talnolio.xhub.agent.PreferencesHolder;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.protocol.IOStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Stats store implementation based on java User Preferences API.
 */
@Singleton
public class MetricsStore {

  /**
   * Shared logger under the name Metrics.
   */
  private static final Logger logger = LoggerFactory.getLogger("Metrics");

  /**
   * Supplies the root Preferences under which the metrics node is opened.
   */
  private final PreferencesHolder agentContext;

  @Inject
  public MetricsStore(PreferencesHolder agentContext) {
    this.agentContext = agentContext;
  }

  /**
   * Opens the metrics node and syncs it so values written since the last read are seen; a failed
   * sync is only logged, and the node is still returned for use.
   */
  private Preferences loadPreferences() {
    logger.trace("Reading from user prefs");
    Preferences prefs = agentContext.getPreferences().getPreferences().node("/com/talnolio/xrebel/metrics");
    try {
      prefs.sync();
    } catch (BackingStoreException e) {
      logger.warn("Failed syncing stats: " + e.toString());
    }
    return prefs;
  }

  /** Thread-safe recording of all given request stats. */
  public synchronized List<IOStats> recordAll(List<RequestStats> queries) {
    List<IOStats> qs = new ArrayList<IOStats>(queries.size());

    try {
      if (queries.size() > 0) {
        Preferences prefs = loadPreferences();
        for (RequestStats q : queries) {
          TimingStats dur = recordAndSave(prefs, q.name + "-duration", q.duration);
          TimingStats cnt = recordAndSave(prefs, q.name + "-count", q.count);
          saveTraceKeys(prefs, q);
          qs.add(q.toIOStats(dur, cnt));
        }
        // One commit covers every query in the batch, rather than one per query.
        prefs.sync(); // and finally commit to disk
      }
    } catch (BackingStoreException e) {
      logger.warn("Failed reading/writing stats: " + e.toString());
    } catch (Throwable e) {
      logger.warn("Failed reading/writing stats", e);
    }
    return qs;
  }

  /**
   * Load, update and store one stat under key; for example, a stored node with cnt 2 and sum 60
   * plus value 40 becomes cnt 3, sum 100.
   */
  private TimingStats recordAndSave(Preferences prefs, String key, long val) throws BackingStoreException {
    TimingStats stat = loadStat(prefs, key);
    stat.record(val);
    Preferences node = prefs.node(key);
    writeStat(node, stat);
    return stat;
  }

  /** Thread-safe implementation of record method for {@link TimingStats}. */
  public synchronized TimingStats recordStat(final String name, long value) {
    try {

      // load the stats
      Preferences prefs = loadPreferences();

      // calculate
      TimingStats stat = loadStat(prefs, name);

      stat.record(value);

      // save the stat to disk too
      Preferences node = prefs.node(name);
      writeStat(node, stat);

      // and finally commit
      prefs.sync();

      return stat;
    } catch (BackingStoreException e) {
      logger.warn("Failed reading/writing stats (" + name + "), falling back to no history: " + e.toString());
    } catch (Throwable e) {
      logger.warn("Failed reading/writing stats", e);
    }
    // return a new stat with just the value that was given
    TimingStats stat = new TimingStats(name);
    stat.record(value);
    return stat;
  }

  /**
   * nodeExists is checked first because prefs.node would create an empty node as a side effect.
   */
  private TimingStats loadStat(Preferences prefs, String name) throws BackingStoreException {
    return prefs.nodeExists(name) ? readStat(name, prefs.node(name)) : new TimingStats(name);
  }

  /**
   * Save keys: query name, driver|framework
   */
  private void saveTraceKeys(Preferences prefs, RequestStats q) {
    // For each non-empty value, a flag key such as name-driver-X=true is written, and name-driver
    // is overwritten with each value in turn, so the set's last value is what remains stored.
    saveKeys(prefs, q.name, q.drivers, "driver");
    saveKeys(prefs, q.name, q.frameworks, "framework");
  }

  private void saveKeys(Preferences prefs, String queryName, Set<String> vals, String keyPart) {
    for (String key: vals) {
      if (key != null && key.length() > 0) {
        putKey(prefs, queryName + "-" + keyPart + "-" + key, "true");
        putKey(prefs, queryName + "-" + keyPart, key);
      }
    }
  }

  /**
   * Keys longer than Preferences.MAX_KEY_LENGTH would make put throw IllegalArgumentException, so
   * they are logged and skipped, as are keys ending in -null.
   */
  private void putKey(Preferences prefs, String key, String val) {
    // validate
    if (key.length() > Preferences.MAX_KEY_LENGTH || key.endsWith("-null")) {
      logger.error("Invalid key name: " + key);
    } else {
      prefs.put(key, val);
    }
  }

  /**
   * Any entry missing from the node reads as 0.
   */
  private TimingStats readStat(String name, Preferences prefs) {
    long min = prefs.getLong("min", 0);
    long max = prefs.getLong("max", 0);
    long cnt = prefs.getLong("cnt", 0);
    long sum = prefs.getLong("sum", 0);
    return new TimingStats(name, min, max, cnt, sum);
  }

  private void writeStat(Preferences prefs, TimingStats stat) {
    prefs.putLong("min", stat.getMin());
    prefs.putLong("max", stat.getMax());
    prefs.putLong("cnt", stat.getCount());
    prefs.putLong("sum", stat.getSum());
  }
}
