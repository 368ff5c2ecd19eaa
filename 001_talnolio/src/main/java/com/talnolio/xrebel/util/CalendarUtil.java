/*
 * Formats calendars as text and measures spans between them, always in the JVM's default time
 * zone.
 */
package com.talnolio.xrebel.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarUtil {
  private static final String DATE_FORMAT = "yyyy-MM-dd";
  private static final String EXACT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

  public static String toStringWithTime(Calendar calendar) {
    if (calendar == null) {
      return null;
    }
    Date date = calendar.getTime();
    return dateToString(date, EXACT_TIME_FORMAT);
  }

  public static String toStringDateOnly(Calendar calendar) {
    if (calendar == null) {
      return null;
    }
    Date date = calendar.getTime();
    return dateToString(date, DATE_FORMAT);
  }

  private static String dateToString(Date date, String format) {
    // A new formatter is made on each call because a SimpleDateFormat holds mutable state and
    // cannot be shared between threads.
    SimpleDateFormat dateFormat = new SimpleDateFormat(format);
    return dateFormat.format(date);
  }

  /**
   * The result is positive when bigger is later; the order of the arguments is not checked.
   */
  public static long getDifferenceInMillis(Calendar bigger, Calendar smaller) {
    return ((bigger.getTimeInMillis() - smaller.getTimeInMillis()));
  }

  public static int getDifferenceInDays(Calendar bigger, Calendar smaller) {
    // Counts calendar days inclusively, with both ends first cut to midnight: 1 Jan 23:00 to 3 Jan
    // 01:00 gives 2 days plus 1, that is 3, and two times on the same day give 1. Rounding absorbs
    // a 23-hour or 25-hour day across a daylight-saving change.
    return (int) Math.round(getDifferenceInMillis(truncateToDays(bigger), truncateToDays(smaller)) / (double) (24 * 60 * 60 * 1000)) + 1;
  }

  public static Calendar truncateToDays(Calendar calendar) {
    // The work is done on a new calendar, so the argument keeps its time of day.
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(calendar.getTime());
    gc.set(Calendar.HOUR_OF_DAY, 0);
    gc.set(Calendar.MINUTE, 0);
    gc.set(Calendar.SECOND, 0);
    gc.set(Calendar.MILLISECOND, 0);
    return gc;
  }

  public static Calendar fromTimeInMillis(long timeInMillis) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timeInMillis);
    return calendar;
  }

}
