package com.talnolio.xrebel.sdk.io.quartz.q2.model;

import java.util.Map;

/**
 * Added to Quartz 2.x job details by QuartzJobDetailInterfaceCBP: the job's key, name and data.
 */
public interface XrJobDetailQ2 {

  String __getXrKey();

  String __getXrName();

  Map __getXrJobDataMap();
}
