package com.talnolio.xhub.agent;

import java.util.prefs.Preferences;

/**
 * Source of the java.util.prefs node used to hold preferences.
 */
public interface PreferencesProvider2 {
  Preferences getPreferences();
}
