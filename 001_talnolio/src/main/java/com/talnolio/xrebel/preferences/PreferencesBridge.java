package com.talnolio.xrebel.preferences;

import com.talnolio.xhub.agent.FilePreferenceStore;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.io.File;

/**
 * Stores preference values in a per-runtime ".prefs" file in the configured
 * data directory.
 */
@Singleton
public class PreferencesBridge {
  
  private final FilePreferenceStore prefs;
  
  @Inject
  public PreferencesBridge(RebelConfiguration conf, XRebelRuntime rt) {
    // One file per runtime instance id, named "<id>.prefs" inside conf.dataDirectory, so runtimes with
    // different ids never write to the same file.
    File implFile = new File(conf.dataDirectory, rt.getInstanceId() +".prefs");
    this.prefs = new FilePreferenceStore(implFile);
  }

  /**
   * Saves a String to the preference store.
   * Uses the store's charset for converting between String and byte[].
   */
  public void saveString(String key, String value) {
    // A null value is passed on as null bytes, not as an empty array.
    saveBytes(key, value != null? value.getBytes(FilePreferenceStore.charset) : null);
  }

  /**
   * Saves the value to the preference store.
   */
  public void saveBytes(String key, byte[] value) {
    prefs.writeValue(key, value);
  }

  /**
   * Returns the value String stored in the preference store with the given key,
   * or null if no value is stored.
   */
  public String getString(String key) {
    byte[] bytes = getBytes(key);
    // Decodes with the same charset saveString encodes with, so strings round-trip. Null bytes
    // give null.
    return bytes != null? new String(bytes, FilePreferenceStore.charset) : null;  
  }

  /**
   * Returns the value bytes stored in the preference store with the given key.
   */
  public byte[] getBytes(String key) {
    return prefs.readValue(key);
  }

}
