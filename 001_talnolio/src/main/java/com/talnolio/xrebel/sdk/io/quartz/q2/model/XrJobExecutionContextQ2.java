package com.talnolio.xrebel.sdk.io.quartz.q2.model;

import com.talnolio.xrebel.sdk.io.quartz.common.model.XrScheduler;

import java.util.Map;

/**
 * Added to the Quartz 2.x job execution context by QuartzJobExecutionContextInterfaceAdder: the
 * scheduler, job detail and trigger of a job run.
 */
public interface XrJobExecutionContextQ2 {

  XrScheduler __getXrScheduler();

  XrJobDetailQ2 __getXrJobDetail();

  XrTriggerQ2 __getXrTrigger();

  Map __getXrMergedJobDataMap();
}
