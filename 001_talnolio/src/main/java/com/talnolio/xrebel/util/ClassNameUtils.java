package com.talnolio.xrebel.util;

import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClassNameUtils {

  /**
   * Given a list of class names with <code>'.'</code>s, converts them to <code>'/'</code>s, unless they are already converted.
   * @param classNames a list of strings to convert to internal class names.
   * @return a list of classnames with '.'s replaced by '/'s.
   */
  public static List<String> convertToInternalClassNames(Collection<String> classNames) {
    List<String> internalClassnames = new ArrayList<String>(classNames.size());
    for (String classname : classNames) {
      internalClassnames.add(convertToInternalClassname(classname));
    }
    return internalClassnames;
  }

  /**
   * Given a classname with <code>'.'</code>s, converts it to <code>'/'</code>s, unless it is already converted.
   * @param classname the classname to convert to internal.
   * @return <code>classname</code> with '.'s replaced by '/'s.
   */
  public static String convertToInternalClassname(String classname) {
    return classname.replace('.', '/');
  }

  /**
   * The opposite of {@link #convertToInternalClassname(String)}.
   * @param classname the classname to convert to public.
   * @return <code>classname</code> with '/'s replaced by '.'s.
   */
  public static String convertSlashesToDots(String classname) {
    return classname.replace('/', '.');
  }

  public static String getMainPackageName(String className) {
    if (className == null) {
      return null;
    }
    String[] parts = StringUtils.split(className, ".", 3);
    return StringUtils.join(parts, ".", 0, Math.min(parts.length, 2));
  }
}
