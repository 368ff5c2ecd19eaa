/*
 * Injected singleton that holds an executor, preferences, configuration and module services. It
 * records detected framework names into a NameRecorder that it creates itself.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.conf.RebelConfiguration;

@Singleton
public class FrameworkDetector
{
  /**
   * The logger uses the fixed name DetectFramework, not the class name.
   */
  private static final Logger log = LoggerFactory.getLogger("DetectFramework");

  private final XRebelExecutorService executorService;
  private final PreferencesProvider preferences;
  private final RebelConfiguration configuration;
  private final NameRecorder eventSink = new NameRecorder();
  private final ConfigurableModule services;

  @Inject
  FrameworkDetector(
    XRebelExecutorService executorService
  , PreferencesProvider preferences
  , RebelConfiguration configuration
  , ConfigurableModule services
  )
  {
    this.preferences = preferences;
    this.executorService = executorService;
    this.configuration = configuration;
    this.services = services;
  }

  public void recordFramework(String name)
  {
    eventSink.record(name);
  }
}
