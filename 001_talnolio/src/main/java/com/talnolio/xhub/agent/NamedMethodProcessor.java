/*
 * Instruments every method whose name is in a given set, ignoring access flags and descriptor.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.util.cbp.asm.AsmClassBytecodeProcessor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NamedMethodProcessor extends AsmClassBytecodeProcessor<TimedMethodProcessor> {
    public NamedMethodProcessor(String... names) {
        super(new NamedMethodMatcher(names));
    }

    private final static class NamedMethodMatcher extends TimedMethodProcessor {
        private final Set<String> names;

        public NamedMethodMatcher(String... names) {
            // Copies the names into a HashSet, so duplicate names collapse and lookups are
            // constant time.
            this.names = new HashSet<String>(Arrays.asList(names));
        }

        @Override
        public boolean matches(int access, String name, String desc) {
            // Access and descriptor are ignored, so every overload with a listed name matches.
            return names.contains(name);
        }
    }
}
