package com.talnolio.xrebel.util;

import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;

/*
  The comparator can handle versions with format [digits and dots].
  It also allows if the part after - contains string.
  This means that
  New Relic releases (2.0.0-RC1) and (2.0.0)
  SpringSource releases (3.0.x-RELEASE) and (3.0.x)
  are all comparable.
 */
public class VersionComparator {

  public static boolean isNewer(String newer, String old) {
    int result = compare(newer, old);
    return result > 0;
  }
  
  public static boolean isOlder(String newer, String old) {
    int result = compare(newer, old);
    return result < 0;
  }
  
  public static int compare(String oneVersion, String anotherVersion) {
    if (oneVersion == null || anotherVersion == null)
      throw new IllegalArgumentException("Cannot compare null versions: " + oneVersion + " " + anotherVersion);

    // anything after - is ignored
    oneVersion = trim(oneVersion);
    anotherVersion = trim(anotherVersion);
    
    String[] version1 = StringUtils.split(oneVersion, '.');
    String[] version2 = StringUtils.split(anotherVersion, '.');
    
    for (int i = 0; i < version1.length || i < version2.length; i++) {
      if (i >= version1.length)
        return -1; // 1 is older if it starts the same but has fewer components
      if (i >= version2.length)
        return 1;
      String part1 = version1[i];
      String part2 = version2[i];
      int compare;
      try {
        int int1 = Integer.valueOf(part1);
        int int2 = Integer.valueOf(part2);
        compare =  Integer.valueOf(int1).compareTo(int2);
      } catch (Exception ex) {
        compare = part1.compareTo(part2);
      }
      
      if (compare != 0)
        return compare;
    }
    return 0;
  }

  private static String trim(String version) {
    int dash = version.indexOf('-');
    if (dash > 0) {
      return version.substring(0, dash);
    } else {
      return version;
    }
  }
}
