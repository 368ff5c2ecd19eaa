/*
 * Package-private injected singleton that keeps the PreferencesBridge it is given at construction;
 * it declares no methods of its own.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.preferences.PreferencesBridge;

@Singleton
class PreferencesProvider
{
  private final PreferencesBridge preferencesBridge;

  @Inject
  PreferencesProvider(
    PreferencesBridge preferencesBridge
  )
  {
    this.preferencesBridge = preferencesBridge;
  }
}
