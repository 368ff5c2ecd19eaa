package com.talnolio.xrebel.sdk.io.quartz.q2.model;

/**
 * Added to Quartz 2.x triggers by QuartzJobKeyInterfaceCBP: the trigger's key, name and data, and
 * the key of the job it fires.
 */
public interface XrTriggerQ2 extends XrJobDetailQ2 {

  String __getXrJobKey();
}
