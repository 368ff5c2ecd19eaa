package com.talnolio.xrebel.sql.analyzer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Simple class names of parameter values that SQL writes as quoted literals: text, and date and time
 * values.
 */
public class SqlKeywords {
  public static final Set<String> QUOTED_TYPE_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
      "String", "Character", "Date", "Time", "Timestamp")));

  public static final Set<String> OTHER_QUOTED_TYPE_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
      "LocalDate", "LocalTime", "LocalDateTime", "OffsetTime", "OffsetDateTime", "ZonedDateTime", "Instant", "UUID")));
}
