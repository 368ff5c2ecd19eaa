/*
 * Keeps an append-only registry of entry-point descriptions and hands out each one's list index as
 * its id, so callers can hold an int and look the entry up later. Both methods synchronize on the
 * instance, so registration and lookup may come from different threads.
 */
package com.talnolio.xrebel.customprofiling;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.profilingconf.EntryPointName;
import com.talnolio.xrebel.traces.RootMethodInfo;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class EntryPointInfos {
    private final List<EntryPointInfo> infos = new ArrayList<EntryPointInfo>(0);

    @Inject
    public EntryPointInfos() {
    }

    /**
     * The id is the entry's position in the list. Entries are never removed, so an id stays valid,
     * and registering the same info twice yields two different ids.
     */
    public synchronized int register(EntryPointInfo info) {
        infos.add(info);
        return infos.size() - 1;
    }

    /**
     * An id that was never returned by register makes ArrayList throw IndexOutOfBoundsException.
     */
    public synchronized EntryPointInfo get(int index) {
        return infos.get(index);
    }

    public static class EntryPointInfo {
        public final String className;
        public final String methodName;
        public final String methodSignature;
        public final Optional<EntryPointName> entryPointName;
        public final RootMethodInfo rootMethodInfo;
        public final boolean traceRoot;

        public EntryPointInfo(String className, String methodName, String methodSignature, Optional<EntryPointName> entryPointName,
                              boolean traceRoot) {
            this.className = className;
            this.methodName = methodName;
            this.methodSignature = methodSignature;
            this.entryPointName = entryPointName;
            this.traceRoot = traceRoot;
            // Built eagerly from "Class.method" plus the signature; e.g. "com.example.Foo" and
            // "bar" give the name "com.example.Foo.bar".
            this.rootMethodInfo = new RootMethodInfo(className + "." + methodName, methodSignature);
        }
    }
}
