package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xhub.agent.QuartzJobRunInstrumenter;
import com.talnolio.xhub.agent.QuartzSchedulerInterfaceAdder;
import com.talnolio.xhub.agent.QuartzTriggerInterfaceCBP;
import com.talnolio.xhub.agent.TimeZoneSwitchingTriggerInstrumenter;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class QuartzCoreModule implements CoreModule {

  /**
   * Targets are named by string, so the agent needs no compile-time Quartz classes.
   */
  public void initialize(BoottimeServices boottime) {
    boottime.addClassInstrumentation("org.quartz.core.JobRunShell", new QuartzJobRunInstrumenter());
    boottime.addClassInstrumentation("org.quartz.impl.StdScheduler", new QuartzSchedulerInterfaceAdder());
    // Quartz 1.x
    boottime.addClassInstrumentation("org.quartz.Trigger", new QuartzTriggerInterfaceCBP());
    boottime.addClassInstrumentation("org.quartz.NthIncludedDayTrigger", new TimeZoneSwitchingTriggerInstrumenter());
  }

}
