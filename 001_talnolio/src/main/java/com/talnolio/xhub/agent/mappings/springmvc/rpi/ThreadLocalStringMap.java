/*
 * Keeps a separate small string map per thread. add fills the calling thread's map, removeAll
 * hands that map over and detaches it, and clear drops it.
 */
package com.talnolio.xhub.agent.mappings.springmvc.rpi;

import java.util.HashMap;
import java.util.Map;

public class ThreadLocalStringMap {

    private final ThreadLocal<Map<String, String>> map = new ThreadLocal<Map<String, String>>() {
        @Override
        protected Map<String, String> initialValue() {
            return new HashMap<String, String>(2);
        }
    };

    public void add(String key, String value) {
        map.get().put(key, value);
    }

    /**
     * Without a prior add this returns a fresh empty map; after this call, the next add starts a
     * new map.
     */
    public Map<String, String> removeAll() {
        Map<String, String> values = map.get();
        map.remove();
        return values;
    }

    public void clear() {
        map.remove();
    }

}
