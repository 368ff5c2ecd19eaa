/*
 * On initialize, stores itself statically and registers three hooks through addCBP: for
 * ServletHandlerMethodResolver, AbstractHandlerMethodMapping and PatternsRequestCondition. It also
 * registers a plugin jar whose discoverer depends on the Controller type. Every class name is
 * built by NoConflict.unshaded from "org" plus the rest of the name.
 */
package com.talnolio.xhub.agent.mappings.springmvc;

import com.talnolio.xhub.agent.MappingModuleBase;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.util.NoConflict;

public class SpringMvcMappingDiscoveryModule extends MappingModuleBase {

    private static MappingModuleBase instance;

    @Override
    public void initialize(BoottimeServices services) {
        SpringMvcMappingDiscoveryModule.instance = this;
        services.addCBP(NoConflict.unshaded("org", "springframework.web.servlet.mvc.annotation.AnnotationMethodHandlerAdapter$ServletHandlerMethodResolver")
            , new ServletHandlerMethodResolverHook());
        services.addCBP(NoConflict.unshaded("org", "springframework.web.servlet.handler.AbstractHandlerMethodMapping")
            , new HandlerMethodMappingHook());
        services.addCBP(NoConflict.unshaded("org", "springframework.web.servlet.mvc.condition.PatternsRequestCondition")
            , new PatternsRequestConditionHook());
        registerPlugin(services, "xhub-plugin-spring-mvc.jar", "com.talnolio.xhub.agent.springmvc.SpringMvcMappingDiscoverer"
            , NoConflict.unshaded("org", "springframework.web.servlet.mvc.Controller"));
    }

    /**
     * Throws NullPointerException if called before initialize has set instance; a later initialize
     * replaces the target.
     */
    public static void discoverMapping(ClassLoader classLoader, Object source, Object annotationFileRef) {
        instance.collectMapping(classLoader, source, annotationFileRef);
    }

}
