/*
 * Instruments class-loader bytecode so that each loadClass(String) call is timed through
 * TimedMethodProcessor.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.util.cbp.asm.AsmClassBytecodeProcessor;

public class LoadClassProcessor extends AsmClassBytecodeProcessor<LoadClassProcessor.LoadClassMatcher> {
    public LoadClassProcessor() {
        super(new LoadClassMatcher());
    }

    public final static class LoadClassMatcher extends TimedMethodProcessor {
        @Override
        public boolean matches(int access, String name, String desc) {
            // Requires the exact JVM descriptor: one String argument, returning Class.
            return "loadClass".equals(name) && "(Ljava/lang/String;)Ljava/lang/Class;".equals(desc);
        }
    }
}
