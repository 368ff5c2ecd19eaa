/*
 * Loads the profiling configuration file into a ProfilingConfig inside Privileged.runPrivileged. A
 * path that is not a regular file yields NO_CONFIG. Otherwise the whole file is read, logged and
 * parsed as UTF-8 by ProfilingConfigParser, its warnings go to the console and the log, and its
 * class and method entries are merged into per-class rules. Any exception inside becomes
 * BAD_CONFIG with a console error, so failures from reading or parsing do not leave load.
 */
package com.talnolio.xrebel.profilingconf;

import com.talnolio.xhub.agent.Privileged;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

public class ProfilingConfigLoader {
  private static final Logger logger = LoggerFactory.getLogger("Custom Profiling");
  private static final ConsoleLogger consoleLogger = ConsoleLoggerImpl.getInstance();
  private final File configFile;

  public ProfilingConfigLoader(File configFile) {
    this.configFile = configFile;
  }

  public ProfilingConfig load() {
    return Privileged.runPrivileged(new PrivilegedAction<ProfilingConfig>() {
      @Override
      public ProfilingConfig run() {
        try {
          // isFile is false both for a directory and for a missing path, so either one gives
          // NO_CONFIG.
          if (!configFile.isFile())
            return ProfilingConfig.NO_CONFIG;

          FileInputStream istream = null;
          try {
            istream = new FileInputStream(configFile);
            // Reading into memory first lets the same bytes be logged at debug level and then
            // parsed.
            byte[] bytes = IOUtils.toByteArray(istream);
            logger.debug("Found {} with the following content: {}", configFile.getAbsolutePath(), new String(bytes, "UTF-8"));

            ProfilingConfigParser parser = new ProfilingConfigParser(new InputStreamReader(new ByteArrayInputStream(bytes), "UTF-8"));
            ParsedProfilingConfig result = parser.parse();
            for (String error : result.errors) {
              consoleLogger.showWarning(error);
              logger.warn(error);
            }

            Map<String, ClassProfilingRule> classEntries = buildClassEntries(result);
            logger.debug("Read profiling config from {}", configFile);
            ConfigStatus status = ConfigStatus.NON_EMPTY_CONFIG;
            // EMPTY_CONFIG means the file parsed but produced no class rules, whitelists or
            // pattern entries.
            if (classEntries.isEmpty() && result.entryPointWhitelist.isEmpty() && result.tracingWhitelist.isEmpty() && result.patternEntries.isEmpty())
              status = ConfigStatus.EMPTY_CONFIG;
            // The warning count is the size of the parser's errors list, the same messages shown
            // above.
            return new ProfilingConfig(status, classEntries, result.tracingWhitelist, result.entryPointWhitelist, result.patternEntries, result.errors.size(), result.entryPointStats);
          } finally {
            if (istream != null)
              istream.close();
          }
        } catch (Exception e) {
          String message = "Error loading custom profiling configuration. Custom profiling will be disabled.";
          consoleLogger.showError(message, e);
          logger.error(message, e);
          return ProfilingConfig.BAD_CONFIG;
        }
      }
    });
  }

  /**
   * Class entries are added first and method entries second, so a class-level entry and method
   * entries for the same class end up in one rule whatever their order in the file. For a repeated
   * class entry the last one replaces classEntry; for a repeated method name the last
   * EntryPointConfig wins.
   */
  private Map<String, ClassProfilingRule> buildClassEntries(ParsedProfilingConfig config) {
    Map<String, ClassProfilingRule> map = new HashMap<String, ClassProfilingRule>();

    for (ParsedProfilingConfig.ClassEntry classEntry : config.classEntries) {
      String className = classEntry.className;
      ClassProfilingRule controller = (ClassProfilingRule) map.get(className);
      Optional<EntryPointConfig> entry = Optional.of(new EntryPointConfig(classEntry.entryPoint));

      if (controller == null) {
        map.put(className, new ClassProfilingRule(entry));
      } else {
        controller.classEntry = entry;
      }
    }

    for (ParsedProfilingConfig.MethodEntry methodEntry : config.methodEntries) {
      String className = methodEntry.className;
      ClassProfilingRule controller = (ClassProfilingRule) map.get(className);

      if (controller == null) {
        // A class that appears only in method entries gets a rule whose class entry is absent.
        controller = new ClassProfilingRule(Optional.<EntryPointConfig>absent());
        map.put(className, controller);
      }
      controller.methods.put(methodEntry.methodName, new EntryPointConfig(methodEntry.entryPoint));
    }
    
    return map;
  }
}
