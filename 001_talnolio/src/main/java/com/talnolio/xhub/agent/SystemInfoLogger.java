/*
 * Writes JVM and environment details to the Boot logger: all system properties, the system class
 * loader chain with its URLs, the VM arguments, and charset loading failures. The constructor
 * reads the masking switch from the configuration and logs system properties at once; the other
 * methods are called separately. With masking on, the proxy user and password properties and any
 * key ending in password, in any case, are printed as * instead of their value. This applies both
 * to the property listing and to -D arguments.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.collect.Lists;
import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.util.MiscUtil;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SystemInfoLogger {
  private static final Logger logger = LoggerFactory.getLogger("Boot");

  private static final Set<String> sensitiveProperties = new HashSet<String>(Arrays.asList(
      "http.proxyUser",
      "http.proxyPassword",
      "https.proxyUser",
      "https.proxyPassword"
  ));

  /**
   * Filled once in the static block as -D plus the name plus =, for example
   * -Dhttps.proxyPassword=, to match raw VM arguments. None of the four is a prefix of another, so
   * HashSet order does not matter.
   */
  private static final List<String> sensitivePropertyPrefixes = new ArrayList<String>(sensitiveProperties.size());

  static {
    for (String property : sensitiveProperties) {
      sensitivePropertyPrefixes.add("-D" + property + "=");
    }
  }

  private final boolean maskSensitiveValues;

  public SystemInfoLogger(RebelConfiguration rebelConfiguration) {
    this.maskSensitiveValues = rebelConfiguration.u;
    // Properties are logged from the constructor, so just building this object produces output
    // when info is enabled.
    logSystemProperties();
  }

  public final void logSystemProperties() {
    // Nothing is done unless info is enabled. The text is built in memory and sent as one log
    // message.
    if (logger.isInfoEnabled()) {
      try {
        StringWriter stringWriter = new StringWriter();
        BufferedWriter writer = new BufferedWriter(stringWriter);
        writer.write("System properties found:");
        writer.newLine();
        Map<?, ?> m = SystemAccess.getProperties();
        try {
          //create a copy
          m = new TreeMap<Object, Object>(m);
        } catch (Exception e) {
          logger.error(null, e);
        }
        for (Map.Entry<?, ?> entry : m.entrySet()) {
          //Make sure keys are strings
          String key = String.valueOf(entry.getKey());
          writer.write(key + "=");
          // For example, db.Password=x is written as db.Password=* when masking is on.
          if (maskSensitiveValues && (sensitiveProperties.contains(key) || isPasswordKey(key))) {
            writer.write("*");
          } else {
            writer.write((String) entry.getValue());
          }
          writer.newLine();
        }
        writer.flush();
        logger.info(stringWriter.getBuffer().toString());
      } catch (Throwable t) {
        // Any Throwable raised while building or logging the text is logged and swallowed, so it
        // never reaches the caller.
        logger.error(null, t);
      }
    }
  }

  public void logClassLoaders() {
    if (!logger.isInfoEnabled()) return;
    // Runs through Privileged.runAction, starting the walk at the system class loader.
    Privileged.runAction(new SimpleAction() {
      @Override
      public void run() {
        List<ClassLoader> loaders = new ArrayList<ClassLoader>();
        ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
        loaders.add(systemClassLoader);
        logger.info("System class loader hierarchy:");
        // The list acts as a queue that never holds more than one loader, because each step adds
        // only the parent. The loop therefore climbs the chain and stops when getParent returns
        // null.
        while (loaders.size() > 0) {
          ClassLoader cl = loaders.remove(0);
          String id = MiscUtil.identityToString(cl);
          try {
            try {
              String tostring = cl.toString();
              // toString is logged only when it differs from the identity string.
              if (!tostring.equals(id)) {
                logger.info(id + " toString(): " + tostring);
              }
            } catch (Throwable e) {
              logger.error(null, e);
            }
            try {
              if (cl instanceof URLClassLoader) {
                URL[] urLs = ((URLClassLoader) cl).getURLs();
                if (urLs != null) {
                  logger.info("{} URLs: {}", id, Arrays.asList(urLs));
                }
              }
            } catch (Throwable e) {
              logger.error(null, e);
            }
            // A throw from getParent is caught below, and with the list then empty the walk ends.
            ClassLoader parent = cl.getParent();
            if (parent != null) {
              loaders.add(parent);
              StringBuffer msg = new StringBuffer(id).append(" parent: ");
              msg.append(MiscUtil.identityToString(parent));
              logger.info(msg.toString());
            }
          } catch (Throwable e) {
            logger.error(null, e);
          }
        }
      }
    });
  }

  public void logVmArguments() {
    Privileged.runAction(new SimpleAction() {
      @Override
      public void run() {
        List<String> vmArgs;
        // Prefer the J9 VM's own argument list, fall back to the runtime MXBean
        try {
          // Reflection keeps the J9 class optional: on other VMs forName throws and the catch
          // falls back to the RuntimeMXBean input arguments. invoke(null) calls getVMArgs as a
          // static method.
          Class<?> ibmVmClass = Class.forName("com.ibm.oti.vm.VM");
          String[] s = (String[]) ibmVmClass.getDeclaredMethod("getVMArgs").invoke(null);
          vmArgs = Lists.newArrayList(s);
        } catch (Exception e) {
          vmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
        }
        List<String> arguments = maskSensitiveValues ? maskVmArguments(vmArgs) : vmArgs;
        logger.info("VM arguments: " + StringUtils.join(arguments, " "));
      }
    });
  }

  private List<String> maskVmArguments(List<String> arguments) {
    ArrayList<String> maskedArguments = new ArrayList<String>();
    boolean masked;
    for (String argument : arguments) {
      masked = false;
      for (String prefix : sensitivePropertyPrefixes) {
        // Known properties keep their key; for example -Dhttp.proxyUser=bob becomes
        // -Dhttp.proxyUser=*.
        if (argument.startsWith(prefix)) {
          maskedArguments.add(prefix + '*');
          masked = true;
          break;
        }
      }
      if (!masked && argument.startsWith("-D")) {
        // Splits at the first = only, so -Ddb.password=a=b becomes -Ddb.password=*. An argument
        // with no = is kept as it is.
        String[] parts = argument.split("=", 2);
        if (parts.length == 2 && isPasswordKey(parts[0])) {
          maskedArguments.add(parts[0] + "=*");
          masked = true;
        }
      }
      if (!masked) {
        maskedArguments.add(argument);
      }
    }
    return maskedArguments;
  }

  private boolean isPasswordKey(String key) {
    return key.toLowerCase(Locale.ENGLISH).endsWith("password");
  }

  public void logCharsetLoadFailure(Exception e) {
    String msg = "Loading charsets failed with: " + e.getMessage();
    // Logged at info level with the exception attached, not as an error.
    logger.info(msg, e);
  }
}
