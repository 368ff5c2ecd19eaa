/*
 * Swaps a servlet context for an object held in one of its fields, read by reflection. For the
 * Catalina ApplicationContext this is the object in its facade field, and for the two
 * ServletContextFacade classes the one in their context field. Null and every other class are
 * returned unchanged. Any failure, such as a missing field, blocked access or a failed cast, is
 * logged and leaves the original context as the result.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.util.MiscUtil;

import java.lang.reflect.Field;

public class ServletContextConverter {

  private static final Logger log = LoggerFactory.getLogger("XRebel");

  public static XrServletContext convert(XrServletContext context) {
    final XrServletContext original = context;

    if (context != null) {
      Class<?> contextClass = context.getClass();
      // Class names are compared exactly, so subclasses of these classes are not converted.
      if ("org.apache.catalina.core.ApplicationContext".equals(contextClass.getName())) {
        try {
          Field facadeF = findField(contextClass, "facade");
          context = (XrServletContext)facadeF.get(original);
          log.info("Using " + MiscUtil.identityToString(context) + " instead of " + MiscUtil.identityToString(original));
        } catch (Throwable e) {
          log.info("Could not get facade of servlet context " + MiscUtil.identityToString(original) + ": " + e + "");
        }
      } else if ("com.ibm.wsspi.webcontainer.facade.ServletContextFacade".equals(contextClass.getName())
              || "com.ibm.ws.webcontainer.facade.ServletContextFacade".equals(contextClass.getName())) {
        try {
          Field contextF = findField(contextClass, "context");
          context = (XrServletContext)contextF.get(original);
          log.info("Using " + MiscUtil.identityToString(context) + " instead of " + MiscUtil.identityToString(original));
        } catch (Throwable e) {
          log.info("Could not get facade of servlet context " + MiscUtil.identityToString(original) + ": " + e + "");
        }
      }
    }

    return context;
  }

  private static Field findField(Class<?> c, String name) throws SecurityException, NoSuchFieldException {
    // getDeclaredField finds only fields declared by this exact class, not inherited ones;
    // setAccessible lets get read the field whatever its access modifier.
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

}
