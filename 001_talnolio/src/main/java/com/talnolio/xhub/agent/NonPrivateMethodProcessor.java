/*
 * Instruments every method that is not private: public, protected, package-private and static
 * methods alike.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.util.cbp.asm.AsmClassBytecodeProcessor;

public class NonPrivateMethodProcessor extends AsmClassBytecodeProcessor<TimedMethodProcessor> {
    public NonPrivateMethodProcessor() {
        super(new NonPrivateMatcher());
    }

    private static final class NonPrivateMatcher extends TimedMethodProcessor {
        @Override
        public boolean matches(int access, String name, String desc) {
            // Tests only the ACC_PRIVATE bit. Constructors pass this test and are filtered later
            // only by InstrumentationFlags.excludeConstructors.
            return 0 == (Opcodes.ACC_PRIVATE & access);
        }
    }
}
