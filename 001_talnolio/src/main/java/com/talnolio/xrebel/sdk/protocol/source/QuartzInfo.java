package com.talnolio.xrebel.sdk.protocol.source;

import com.talnolio.xrebel.sdk.protocol.Pair;

import java.util.List;

/**
 * Source of a request that is a Quartz job run: the job and the trigger that fired it (name, key,
 * class and data) and the scheduler. Empty when the Quartz version exposes none of them.
 */
public class QuartzInfo extends SourceInfo
{
   public final String jobName;
   public final String jobKey;
   public final String jobClass;
   public final List<Pair> jobParameters;
   public final String triggerName;
   public final String triggerKey;
   public final String triggerClass;
   public final List<Pair> triggerParameters;
   public final String schedulerName;
   public final String schedulerInstanceId;

   public QuartzInfo() {
      this(null, null, null, null, null, null, null, null, null, null);
   }

   public QuartzInfo(String jobName, String jobKey, String jobClass, List<Pair> jobParameters, String triggerName,
                     String triggerKey, String triggerClass, List<Pair> triggerParameters, String schedulerName,
                     String schedulerInstanceId) {
      super(SourceInfoType.quartz);
      this.jobName = jobName;
      this.jobKey = jobKey;
      this.jobClass = jobClass;
      this.jobParameters = jobParameters;
      this.triggerName = triggerName;
      this.triggerKey = triggerKey;
      this.triggerClass = triggerClass;
      this.triggerParameters = triggerParameters;
      this.schedulerName = schedulerName;
      this.schedulerInstanceId = schedulerInstanceId;
   }
}
