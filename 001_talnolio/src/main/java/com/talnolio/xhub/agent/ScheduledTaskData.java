/*
 * Holds the schedule of one task, an initial delay and a period in nanoseconds plus the task
 * class, and turns it into a source record and an event summary. toSourceInfo classifies the
 * period by its sign and converts both times to milliseconds; getSummary picks call or run
 * depending on whether the class is a Callable.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.protocol.mappings.EventMapping;
import com.talnolio.xhub.agent.bundled.protocol.summaries.EventSummary;
import com.talnolio.xhub.agent.bundled.protocol.summaries.ScheduledTaskSummary;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.protocol.source.ScheduledTaskInfo;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class ScheduledTaskData extends RequestData {

  public final long initialDelay;
  public final long period;
  public final Class<?> taskClass;

  public ScheduledTaskData(long initialDelay, long period, Class<?> taskClass) {
    this.initialDelay = initialDelay;
    this.period = period;
    this.taskClass = taskClass;
  }

  @Override
  public SourceInfo toSourceInfo() {
    ScheduledTaskInfo.ScheduleType type;
    // A period of 0 means one-time, a positive one fixed-rate, a negative one fixed-delay; e.g.
    // -5000000000 gives fixedDelay with 5000 ms through Math.abs.
    if (period == 0) {
      type = ScheduledTaskInfo.ScheduleType.oneTime;
    } else if (period > 0) {
      type = ScheduledTaskInfo.ScheduleType.fixedRate;
    } else {
      type = ScheduledTaskInfo.ScheduleType.fixedDelay;
    }

    Package pkg = taskClass.getPackage();
    return new ScheduledTaskInfo(type, TimeUnit.NANOSECONDS.toMillis(initialDelay), TimeUnit.NANOSECONDS.toMillis(Math.abs(period)),
                             shortClassName(taskClass), pkg != null ? pkg.getName() : "");
  }

  @Override
  public EventSummary getSummary(EventMapping mapping) {
    String methodName;
    String frame;
    if (Callable.class.isAssignableFrom(taskClass)) {
      methodName = "call";
      frame = Callable.class.getName();
    } else {
      methodName = "run";
      frame = Runnable.class.getName();
    }
    return new ScheduledTaskSummary(taskClass.getName(), methodName, frame, mapping);
  }

  /**
   * Top-level classes give their simple name; nested ones keep the path after the package, e.g.
   * a.b.Outer$Inner gives Outer$Inner, which also keeps anonymous classes from getting the empty
   * simple name.
   */
  protected static String shortClassName(Class<?> clazz) {
    if (clazz.getEnclosingClass() == null) {
      return clazz.getSimpleName();
    } else {
      String className = clazz.getName();
      Package pkg = clazz.getPackage();
      if (pkg != null && className.length() > pkg.getName().length()) {
        return className.substring(pkg.getName().length() + 1);
      } else {
        return className;
      }
    }
  }
}
