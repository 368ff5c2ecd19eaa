/*
 * Hosted module whose subclasses build a mapping record from an untyped loader and source.
 */
package com.talnolio.xhub.agent.mappings.rpi;

public abstract class MappingDiscoverer extends HostedModule {

    public abstract EventMappingInfo discoverMapping(Object classLoader, Object source);

}
