package com.talnolio.xhub.agent;

import com.talnolio.xrebel.modules.LazyCoreModule;

public class PreferencesHolder implements LazyCoreModule {
  private volatile PreferencesProvider2 preferences;

  public PreferencesProvider2 getPreferences() {
    // Double-checked with a volatile field and a recheck under the lock, so only one provider is
    // ever created.
    if (this.preferences == null) {
      this.initPreferences();
    }
    return this.preferences;
  }

  public synchronized void initPreferences() {
    if (preferences == null) {
      preferences = new UserRootPreferencesProvider();
    }
  }
}
