/*
 * Guice plugin module for the HTTP plugin type that binds HttpCollector and HttpQueryBuilder, so
 * the collector can receive the builder by injection.
 */
package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.modules.PluginModule;

public class HttpCommonPlugin extends PluginModule {
    public HttpCommonPlugin() {
        super(XRebelPluginType.HTTP);
    }

    @Override
    protected void configure() {
        bind(HttpCollector.class);
        bind(HttpQueryBuilder.class);
    }
}
