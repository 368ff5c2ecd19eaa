/*
 * Formats timestamps to the millisecond through one shared FastDateFormat, which many threads can
 * use at once.
 */
package com.talnolio.xrebel.util;

import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.time.FastDateFormat;

import java.util.Date;

public class DateUtils {

  private static final FastDateFormat DF = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

  public static String format(Date date) {
    return DF.format(date);
  }

  public static String format(long date) {
    // Zero means no time and gives an empty string instead of the epoch.
    if (date == 0)
      return "";

    return format(new Date(date));
  }
}
