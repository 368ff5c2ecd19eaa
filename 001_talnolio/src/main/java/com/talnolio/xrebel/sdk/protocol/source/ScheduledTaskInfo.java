package com.talnolio.xrebel.sdk.protocol.source;

/**
 * Source of a request that is a task run by a scheduled executor.
 */
public class ScheduledTaskInfo extends SourceInfo
{
   public static enum ScheduleType {
      oneTime,
      fixedRate,
      fixedDelay
   }

   public final ScheduleType scheduleType;
   /** In milliseconds. */
   public final long initialDelay;
   /** In milliseconds; 0 for a task that runs once. */
   public final long period;
   public final String className;
   public final String packageName;

   @SuppressWarnings("unused") // property for Jackson, not meant to be instantiated
   private ScheduledTaskInfo() {
      this(null, 0, 0, null, null);
   }

   public ScheduledTaskInfo(ScheduleType scheduleType, long initialDelay, long period, String className, String packageName) {
      super(SourceInfoType.scheduler);
      this.scheduleType = scheduleType;
      this.initialDelay = initialDelay;
      this.period = period;
      this.className = className;
      this.packageName = packageName;
   }

   @Override
   public String labelString() {
      return className;
   }
}
