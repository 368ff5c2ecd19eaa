/*
 * Registers at boot the instrumentation for Quartz job runs. It also registers the accessor
 * interfaces the agent reads from Quartz 2.x schedulers, job details, triggers and execution
 * contexts, and it covers the 1.x trigger classes.
 */
package com.talnolio.xrebel.sdk.io.quartz;

import com.talnolio.xhub.agent.QuartzJobDetailInterfaceCBP;
import com.talnolio.xhub.agent.QuartzJobExecutionContextInterfaceAdder;
import com.talnolio.xhub.agent.QuartzJobKeyInterfaceCBP;
import com.talnolio.xhub.agent.QuartzJobRunInstrumenter;
import com.talnolio.xhub.agent.QuartzSchedulerInterfaceAdder;
import com.talnolio.xhub.agent.QuartzTriggerInterfaceCBP;
import com.talnolio.xhub.agent.TimeZoneSwitchingTriggerInstrumenter;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrJobDetailQ2;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrJobExecutionContextQ2;
import com.talnolio.xrebel.sdk.io.quartz.q2.model.XrTriggerQ2;

@Singleton
public class QuartzCoreModule implements CoreModule {

  /**
   * Targets are named by string, so the agent needs no compile-time Quartz classes.
   */
  public void initialize(BoottimeServices boottime) {
    // The patched JobRunShell.run is where a job run is wrapped in a request context.
    boottime.addClassInstrumentation("org.quartz.core.JobRunShell", new QuartzJobRunInstrumenter());
    // Gives StdScheduler the scheduler name and instance id accessors of XrScheduler.
    boottime.addClassInstrumentation("org.quartz.impl.StdScheduler", new QuartzSchedulerInterfaceAdder());
    // Quartz 2.x: what QuartzSinks reads from a job run
    boottime.addClassInstrumentation("org.quartz.impl.JobExecutionContextImpl", new QuartzJobExecutionContextInterfaceAdder(
        XrJobExecutionContextQ2.class.getName(), XrJobDetailQ2.class.getName(), XrTriggerQ2.class.getName()));
    // The interface names are handed over as strings, and the instrumenters add those interfaces
    // to the Quartz classes.
    boottime.addClassInstrumentation("org.quartz.impl.JobDetailImpl", new QuartzJobDetailInterfaceCBP(XrJobDetailQ2.class.getName()));
    // AbstractTrigger gets XrTriggerQ2, which also carries the job-detail accessors it extends.
    boottime.addClassInstrumentation("org.quartz.impl.triggers.AbstractTrigger", new QuartzJobKeyInterfaceCBP(XrTriggerQ2.class.getName()));
    // Quartz 1.x
    boottime.addClassInstrumentation("org.quartz.Trigger", new QuartzTriggerInterfaceCBP());
    boottime.addClassInstrumentation("org.quartz.NthIncludedDayTrigger", new TimeZoneSwitchingTriggerInstrumenter());
  }

}
