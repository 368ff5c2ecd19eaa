/*
 * Holds the four objects the collector sinks are set up with in public final fields; it does no
 * work of its own and checks no argument for null.
 */
package com.talnolio.xrebel.collectors;

import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.modules.XRebelUIListener;

/**
 * What the collector sinks are set up with when request integration starts (CurrentSinks.init).
 */
public class CollectorSinkFactory {
  public final RequestFinisher requestFinisher;
  public final XRebelExecutorService executorService;
  /**
   * Gives the sinks the core settings, such as query limits and body lengths.
   */
  public final RebelConfiguration configuration;
  public final XRebelUIListener uiListener;

  public CollectorSinkFactory(RequestFinisher requestFinisher, XRebelExecutorService executorService,
                              RebelConfiguration configuration, XRebelUIListener uiListener) {
    this.requestFinisher = requestFinisher;
    this.executorService = executorService;
    this.configuration = configuration;
    this.uiListener = uiListener;
  }
}
