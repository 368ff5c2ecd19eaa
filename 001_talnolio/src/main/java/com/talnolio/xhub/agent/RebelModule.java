/*
 * Assembles the agent configuration in its constructor and binds the results as instances. The
 * order is: copy the metadata path property, locate the build's config file, and migrate legacy
 * config when no metadata path is set. Then it builds a property source over the defaults and
 * wraps it in RebelConfiguration and AgentConfig. configure binds these three prebuilt objects, so
 * every injection shares them.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Binder;
import com.talnolio.xhub.agent.bundled.com.google.inject.Module;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.conf.BuildConfigLocator;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.logging.sdk.LoggingStreams;

import java.io.File;
import java.security.PrivilegedAction;

public class RebelModule implements Module
{
  private final DefaultProperties defaultProperties = new DefaultProperties();
  private final com.talnolio.xrebel.conf.Configuration configProvider;
  final RebelConfiguration rebelConfiguration;
  final AgentConfig agentConfig;
  
  public RebelModule(XRebelRuntime runtime, LoggingStreams loggingStreams) throws MissingPropertyException {
    // Must run before initMetadata: once the property is copied, initMetadata sees a metadata path
    // and skips the legacy migration.
    applyMetadataPathProperty();
    File configFile = new BuildConfigLocator(runtime.getBuildNumber()).locate();
    
    initMetadata(configFile, loggingStreams);
    
    this.configProvider = new PropertiesConfigSource(runtime, this.defaultProperties.getProperties());
    
    this.rebelConfiguration = new RebelConfiguration(this.configProvider, configFile);
    
    this.agentConfig = new AgentConfig(this.rebelConfiguration);
  }
  
  private void applyMetadataPathProperty()
  {
    final String metadataPath = SystemAccess.getProperty("qrebel.metadata.path");
    if (metadataPath != null) {
      // System.setProperty runs through Privileged.runPrivileged.
      Privileged.runPrivileged(new PrivilegedAction() {
        public String setMetadataPathProperty() {
          return System.setProperty("xrebel.metadata.path", metadataPath);
        }
        
        @Override
        public Object run() {
          return setMetadataPathProperty();
        }
      });
    }
  }
  
  private void initMetadata(File configFile, LoggingStreams loggingStreams) {
    String newMetadataPath = SystemAccess.getProperty("xrebel.metadata.path");
    if (newMetadataPath == null) {
      // Migration runs only when no metadata path is set under either property name.
      new LegacyConfigMigrator(loggingStreams).migrate(configFile);
    }
  }
  
  @Override
  public void configure(Binder binder)
  {
    // All three bindings are instances created in the constructor, so each injection returns the
    // same object.
    binder.bind(com.talnolio.xrebel.conf.Configuration.class).toInstance(this.configProvider);
    
    binder.bind(RebelConfiguration.class).toInstance(this.rebelConfiguration);
    
    binder.bind(AgentConfig.class).toInstance(this.agentConfig);
  }
}
