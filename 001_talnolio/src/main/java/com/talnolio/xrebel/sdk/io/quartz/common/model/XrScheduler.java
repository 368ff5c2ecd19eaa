package com.talnolio.xrebel.sdk.io.quartz.common.model;

/**
 * Added to Quartz schedulers by QuartzSchedulerInterfaceAdder; "N/A" when Quartz cannot tell.
 */
public interface XrScheduler {

  String __getXrSchedulerName();

  String __getXrSchedulerInstanceId();
}
