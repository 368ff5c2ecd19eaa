/*
 * Resolves configuration values by checking each key first in JVM system properties, then in
 * environment variables, then in a merged Properties set built at construction. The merged set
 * layers the caller's properties, then a properties file bundled in the jar, then an external file
 * found on disk; each later layer overrides the earlier ones. Every lookup tries the qrebel form
 * of a key before the given xrebel form. For auth token keys, the class also records which layer
 * supplied the value, so getConfigOptionSource can report where it came from.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xhub.agent.bundled.server.protocol.metrics.AgentConfigMetrics;
import com.talnolio.xrebel.AgentLocator;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.conf.Configuration;
import com.talnolio.xrebel.logging.EarlyLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class PropertiesConfigSource implements Configuration {

  private static final EarlyLogger log = EarlyLogger.getInstance();

  private final Properties properties;

  /**
   * Holds only the auth token keys, stored in their qrebel form and mapped to the layer that set
   * them last.
   */
  private final Map<String, AgentConfigMetrics.ConfigOptionSource> configOptionSources = new HashMap<>();

  /**
   * Keys whose values are masked in logs and whose source is tracked.
   */
  private static final String[] authTokenKeys = { "xrebel.hub.auth_token" };

  public PropertiesConfigSource(XRebelRuntime runtime, Properties properties) {
    // The caller's layer is registered first, so a later layer that also sets the token overwrites
    // the recorded source.
    registerSources(properties, AgentConfigMetrics.ConfigOptionSource.DEFAULT_PROPERTY);
    // The caller's set becomes the defaults of a new Properties, so values added with putAll
    // shadow it while other keys still resolve through getProperty.
    this.properties = new Properties(properties);

    // With a build number of "qrebel-agent", the name is "qrebel-agent.properties".
    String propertiesFileName = runtime.getBuildNumber() + ".properties";
    InputStream inputStream = null;
    String propertiesFileInJar = "/" + propertiesFileName;
    try {
      inputStream = PropertiesConfigSource.class.getResourceAsStream(propertiesFileInJar);
      // A missing bundled resource is not an error; that layer is simply skipped.
      if (inputStream != null) {
        final Properties internalProperties = loadProperties(inputStream);
        registerSources(internalProperties, AgentConfigMetrics.ConfigOptionSource.INTERNAL_PROPERTY);
        this.properties.putAll(internalProperties);
        logProperties("Loaded properties included in jar:", internalProperties);
      }
    }
    catch (IOException e) {
      // A read failure is only logged, and construction continues without the bundled layer.
      log.error("Could not load properties included in jar: {}", propertiesFileInJar, e);
    }
    finally {
      IOUtils.closeQuietly(inputStream);
    }

    // The external file is applied after the bundled one, so its values win.
    File propertiesFile = findPropertiesFile(propertiesFileName, runtime.getBuildNumber());
    if (propertiesFile != null) {
      // Unlike the bundled resource, a failure here throws and aborts construction.
      Properties loadedProperties = loadPropertiesFile(propertiesFile);
      registerSources(loadedProperties, AgentConfigMetrics.ConfigOptionSource.EXTERNAL_PROPERTY);
      this.properties.putAll(loadedProperties);
      logProperties("Loaded properties from '" + propertiesFile + "':", loadedProperties);
    }
    else {
      log.info("No {} found from file system.", propertiesFileName);
    }
  }

  @Override
  public String getProperty(String key) {
    // For example, "xrebel.hub.auth_token" also becomes "qrebel.auth_token".
    String qrebelKey = toQrebelKey(key);

    // gets the value from local JVM properties (configured using -D flag)
    String systemPropertyValue = getSystemPropertyValue(key, qrebelKey);
    if (systemPropertyValue != null) {
      return systemPropertyValue;
    }

    // Environment variable names are the dotted keys exactly as given.
    String environmentValue = getEnvironmentValue(key, qrebelKey);

    if (environmentValue == null && properties != null) {
      // falls back to the loaded properties
      environmentValue = getLoadedProperty(key, qrebelKey);
    }

    return environmentValue;
  }

  /**
   * Follows the same order as getProperty. For keys that are not tracked, it returns null unless a
   * system property or environment variable supplies the value.
   */
  public AgentConfigMetrics.ConfigOptionSource getConfigOptionSource(String key) {
    String qrebelKey = toQrebelKey(key);

    // gets the value from local JVM properties (configured using -D flag)
    String systemPropertyValue = getSystemPropertyValue(key, qrebelKey);
    if (systemPropertyValue != null) {
      return AgentConfigMetrics.ConfigOptionSource.SYSTEM_PROPERTY;
    }

    // gets the value from environment
    String environmentValue = getEnvironmentValue(key, qrebelKey);
    if (environmentValue != null) {
      return AgentConfigMetrics.ConfigOptionSource.ENVIRONMENT_VARIABLE;
    }

    // Reports the last file layer that registered the key, which matches the override order of
    // putAll.
    return configOptionSources.get(qrebelKey);
  }

  private static Properties loadPropertiesFile(File propertiesFile) {
    try {
      // Any IOException from reading the file is wrapped in an unchecked exception that names the
      // path.
      return (Properties) Privileged.callChecked(PropertiesFileLoader.ofFile(propertiesFile));
    }
    catch (IOException e) {
      throw new RuntimeException("Could not load properties from '" + propertiesFile + "'", e);
    }
  }

  private static Properties loadProperties(InputStream inputStream) throws IOException {
    final Properties result = new Properties();
    result.load(inputStream);
    return result;
  }

  /**
   * Checks the candidate locations in order and returns the first existing file, or null.
   */
  private static File findPropertiesFile(String fileName, String buildNumber) {
    // First see if exact properties file location is set
    String filePath = getSystemPropertyValue("xrebel.properties", "qrebel.properties");
    if (filePath != null) {
      File specifiedPropertiesFile = new File(filePath);
      if (SystemAccess.isFile(specifiedPropertiesFile)) {
        return specifiedPropertiesFile;
      }
      else {
        // A missing explicit file is only logged, and the search moves on.
        log.info("The file does not exist at the specified path: {}", filePath);
      }
    }

    // Then see if metadata path is set
    String metadataPath = getSystemPropertyValue("xrebel.metadata.path", "qrebel.metadata.path");
    // Once a metadata path is set, this step is final: the home directory and the jar directory
    // are not searched.
    if (metadataPath != null) {
      File metadataFile = new File(metadataPath, fileName);
      return SystemAccess.isFile(metadataFile) ? metadataFile : null;
    }

    // Then check for the properties file in the home directory
    String userHome = SystemAccess.getProperty("user.home");
    if (userHome != null) {
      // For example, ~/.qrebel-agent/qrebel-agent.properties.
      File propertiesFile = new File(new File(userHome, "." + buildNumber), fileName);
      if (SystemAccess.isFile(propertiesFile)) {
        return propertiesFile;
      }
    }
    // Lastly check next to the agent jar
    File parent = AgentLocator.getJarDir();
    if (parent != null) {
      File candidate = new File(parent, fileName);
      if (SystemAccess.isFile(candidate)) {
        return candidate;
      }
    }
    return null;
  }

  private static void logProperties(String header, Map<Object, Object> attributes) {
    try {
      StringWriter out = new StringWriter();
      BufferedWriter writer = new BufferedWriter(out);
      writer.write(header);
      writer.newLine();

      {
        Map<Object, Object> sorted = attributes;
        try {
          // Sorting by key fails if the keys are not mutually comparable; the error is logged and
          // the entries are written unsorted.
          sorted = new TreeMap<>(sorted);
        }
        catch (Exception t) {
          log.error(null, t);
        }
        for (Map.Entry<Object, Object> attribute : sorted.entrySet()) {
          Object value = attribute.getValue();
          // auth tokens are secrets, so keep them out of the log
          if (isAuthTokenKey(attribute.getKey())) {
            value = "****";
          }
          writer.write(attribute.getKey() + "=" + value);
          writer.newLine();
        }
      }
      writer.flush();
      log.info(out.getBuffer().toString());
    }
    catch (Throwable t) {
      log.error(null, t);
    }
  }

  private static boolean isAuthTokenKey(Object key) {
    for (final String authTokenKey : authTokenKeys) {
      if (authTokenKey.equals(key) || toQrebelKey(authTokenKey).equals(key)) {
        return true;
      }
    }
    return false;
  }

  private void registerSources(final Properties properties, final AgentConfigMetrics.ConfigOptionSource source) {
    for (final String authTokenKey : authTokenKeys) {
      final String qrebelKey = toQrebelKey(authTokenKey);
      // containsKey does not consult a Properties' defaults, so only keys set directly in this
      // layer count.
      if (properties.containsKey(qrebelKey) || properties.containsKey(authTokenKey)) {
        configOptionSources.put(qrebelKey, source);
      }
    }
  }

  /**
   * The longer prefix is checked first. "xrebel.hub.use_gzip" becomes "qrebel.use_gzip" and
   * "xrebel.properties" becomes "qrebel.properties"; any other key is returned unchanged. Checking
   * "xrebel." first would instead give "qrebel.hub.use_gzip".
   */
  public static String toQrebelKey(String xrebelKey) {
    if (xrebelKey.startsWith("xrebel.hub."))
    {
      return "qrebel." + xrebelKey.substring("xrebel.hub.".length());
    }
    if (xrebelKey.startsWith("xrebel.")) {
      return "qrebel." + xrebelKey.substring("xrebel.".length());
    }
    return xrebelKey;
  }

  private static String getSystemPropertyValue(String xrebelKey, String qrebelKey) {
    // The qrebel alias takes precedence over the xrebel key.
    final String qrebelPropertyValue = SystemAccess.getProperty(qrebelKey);
    if (qrebelPropertyValue != null) {
      return qrebelPropertyValue;
    }
    return SystemAccess.getProperty(xrebelKey);
  }

  private static String getEnvironmentValue(String xrebelKey, String qrebelKey) {
    final String qrebelEnvValue = SystemAccess.getEnvironmentVariable(qrebelKey);
    if (qrebelEnvValue != null) {
      return qrebelEnvValue;
    }
    return SystemAccess.getEnvironmentVariable(xrebelKey);
  }

  private String getLoadedProperty(String xrebelKey, String qrebelKey) {
    final String qrebelProperty = properties.getProperty(qrebelKey);
    if (qrebelProperty != null) {
      return qrebelProperty;
    }
    return properties.getProperty(xrebelKey);
  }

}
