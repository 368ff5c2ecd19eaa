/*
 * Returns the current user's root node from the platform java.util.prefs store.
 */
package com.talnolio.xhub.agent;

import java.util.prefs.Preferences;

public class UserRootPreferencesProvider implements PreferencesProvider2 {
  @Override
  public Preferences getPreferences() {
    return Preferences.userRoot();
  }
}
