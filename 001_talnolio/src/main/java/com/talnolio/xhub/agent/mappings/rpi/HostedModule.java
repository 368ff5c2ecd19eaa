/*
 * Base for modules that, once initialized with a BaseModuleHost, register themselves with it under
 * their class loader's parent.
 */
package com.talnolio.xhub.agent.mappings.rpi;

import com.talnolio.xrebel.modules.sdk.DependentModule;

public abstract class HostedModule implements DependentModule<BaseModuleHost<HostedModule>>{

    @Override
    public void initialize(BaseModuleHost<HostedModule> script) {
        script.registerModuleInstance(this);
    }

}
