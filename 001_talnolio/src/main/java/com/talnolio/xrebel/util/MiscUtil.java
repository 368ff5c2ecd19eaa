package com.talnolio.xrebel.util;

import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.ObjectUtils;

public class MiscUtil {

  /**
   * The default Object.toString form (class name and identity hash) even when the class overrides
   * toString, e.g. "org.apache.catalina.loader.ParallelWebappClassLoader@1b2c3d". Null gives "null".
   */
  public static String identityToString(Object o) {
    return o == null ? "null" : ObjectUtils.identityToString(o);
  }
}
