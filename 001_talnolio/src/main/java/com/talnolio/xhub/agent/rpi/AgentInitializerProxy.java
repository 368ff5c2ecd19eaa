/*
 * Static entry point that builds an AgentBootstrap from the instrumentation and jar file and
 * starts it; args is not used.
 */
package com.talnolio.xhub.agent.rpi;

import com.talnolio.xhub.agent.AgentBootstrap;

import java.io.File;
import java.lang.instrument.Instrumentation;

public class AgentInitializerProxy {

    public static void initializeAgent(String args, Instrumentation i, File jar) {
        new AgentBootstrap(i, jar).start();
    }

}
