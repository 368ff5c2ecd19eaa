/*
 * Registers GrailsClasspathConfigurerProcessor at boot for the single classpath configurer class
 * name.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class GrailsCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    services
        .addClassInstrumentation("org.codehaus.groovy.grails.cli.support.ClasspathConfigurer",
            new GrailsClasspathConfigurerProcessor());
  }

}
