/*
 * Reads HTTP methods and a matched path from two inner mapping classes by reflection, caching the
 * Field and Method lookups in static volatile fields shared by all callers.
 * extractRequestMappingInfo picks a branch by class-name suffix, fills the matching cache, then
 * reads the values. Any exception is logged as a warning and the method moves on, ending in null.
 * The two caches fill independently, and the second branch fills the first cache from the
 * superclass.
 */
package com.talnolio.xhub.agent.springmvc.mvc3;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.springframework.web.bind.annotation.RequestMethod;

public class RequestMappingInfoAccessor {

  private static final Logger log = LoggerFactory.getLogger("Spring MVC 3 Support");

  private static volatile boolean cacheForRequestMappingInfoInited = false;
  private static volatile Field   methodsField;
  private static volatile Method  pathMethod;
  
  private static volatile boolean cacheForRequestSpecificMappingInfoInited = false;
  private static volatile Method  patternMethod;

  public static RequestMappingData extractRequestMappingInfo(Object info) {
    if (info.getClass().getName().endsWith("$RequestMappingInfo")) { // i.e. instanceof the inner RequestMappingInfo class
      try {
        ensureCacheForRequestMappingInfoInited(info.getClass());
        return new RequestMappingData((RequestMethod[]) methodsField.get(info), (String) pathMethod.invoke(info));
      } catch (Exception e) {
        log.warn("Unable to find Spring MVC 3.x mapping info", e);
      }
    }
    if (info.getClass().getName().endsWith("$RequestSpecificMappingInfo")) { // i.e. instanceof the inner RequestSpecificMappingInfo class
      try {
        ensureCacheForRequestSpecificMappingInfoInited(info.getClass());
        // getDeclaredField only sees fields declared on the given class, so the "methods" field is
        // looked up on the superclass of RequestSpecificMappingInfo.
        ensureCacheForRequestMappingInfoInited(info.getClass().getSuperclass());
        return new RequestMappingData((RequestMethod[]) methodsField.get(info), (String) patternMethod.invoke(info));
      } catch (Exception e) {
        log.warn("Unable to find Spring MVC 3.1.x mapping info", e);
      }
    }
    return null;
  }

  private static void ensureCacheForRequestMappingInfoInited(Class<? extends Object> clazz) throws SecurityException, NoSuchFieldException {
    // The first class seen fills the cache; later calls reuse these lookups without checking which
    // class they came from.
    if (!cacheForRequestMappingInfoInited) {
      methodsField = clazz.getDeclaredField("methods");
      methodsField.setAccessible(true);
      try {
        pathMethod = clazz.getDeclaredMethod("bestMatchedPath");
        pathMethod.setAccessible(true);
      } catch (NoSuchMethodException e) {
      }
      cacheForRequestMappingInfoInited = true;
    }
  }

  
  private static void ensureCacheForRequestSpecificMappingInfoInited(Class<? extends Object> clazz) throws SecurityException, NoSuchFieldException {
    if (!cacheForRequestSpecificMappingInfoInited) {
      try {
        patternMethod = clazz.getDeclaredMethod("bestMatchedPattern");
        patternMethod.setAccessible(true);
      } catch (NoSuchMethodException e) {
      }
      cacheForRequestSpecificMappingInfoInited = true;
    }
  }
}
