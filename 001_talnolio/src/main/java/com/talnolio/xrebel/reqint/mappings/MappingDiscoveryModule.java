/*
 * Starts the request-mapping discoverers for several web frameworks when the agent initializes,
 * each only if enabled by configuration. Each name maps to the property
 * xrebel.request-mappings.<name>. Six discoverers are on by default; servlet is off by default.
 * Each one is created by reflection and initialized with the same BoottimeServices. An exception
 * from one is logged, so the rest still start.
 */
package com.talnolio.xrebel.reqint.mappings;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.conf.PropertySourceReader;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xhub.agent.mappings.cxf.CXFMappingDiscoveryModule;
import com.talnolio.xhub.agent.mappings.jersey.JerseyMappingDiscoveryModule;
import com.talnolio.xhub.agent.mappings.resteasy.RESTEasyMappingDiscoveryModule;
import com.talnolio.xhub.agent.mappings.servlet.ServletMappingDiscoveryModule;
import com.talnolio.xhub.agent.mappings.springmvc.SpringMvcMappingDiscoveryModule;
import com.talnolio.xhub.agent.mappings.struts.StrutsMappingDiscoveryModule;
import com.talnolio.xhub.agent.mappings.vaadin.VaadinMappingDiscoveryModule;

@Singleton
public class MappingDiscoveryModule implements CoreModule {

  private static final Logger logger = LoggerFactory.getLogger("RequestMappings");

  /**
   * The property source is taken from the configuration once, in the constructor, and is used for
   * every lookup.
   */
  private PropertySourceReader propertySourceReader;

  @Inject
  public MappingDiscoveryModule(RebelConfiguration configuration) {
    this.propertySourceReader = configuration.propertySource;
  }

  @Override
  public void initialize(BoottimeServices bs) {
    initializeDiscoverer("springmvc", true, SpringMvcMappingDiscoveryModule.class, bs);
    initializeDiscoverer("jersey", true, JerseyMappingDiscoveryModule.class, bs);
    initializeDiscoverer("resteasy", true, RESTEasyMappingDiscoveryModule.class, bs);
    initializeDiscoverer("struts", true, StrutsMappingDiscoveryModule.class, bs);
    initializeDiscoverer("vaadin", true, VaadinMappingDiscoveryModule.class, bs);
    initializeDiscoverer("cxf", true, CXFMappingDiscoveryModule.class, bs);
    // Servlet discovery runs only when xrebel.request-mappings.servlet is explicitly set to true.
    initializeDiscoverer("servlet", false, ServletMappingDiscoveryModule.class, bs);
  }

  private void initializeDiscoverer(String name, boolean defaultValue, Class<? extends CoreModule> clazz, BoottimeServices bs) {
    // The lookup key is built from the prefix, so "cxf" is read as xrebel.request-mappings.cxf,
    // with the given default used when the property is unset.
    if (propertySourceReader.getBoolean("xrebel.request-mappings." + name, defaultValue)) {
      try {
        // newInstance needs an accessible no-argument constructor. Any Exception it raises is
        // caught below, as is any from initialize.
        clazz.newInstance().initialize(bs);
      } catch (Exception e) {
        logger.error("Failed to load mapping discoverer for " + name, e);
      }
    }
  }
}
