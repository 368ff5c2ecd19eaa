package com.talnolio.xrebel.mongodb3.sdk;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The collector of each class loader that holds the MongoDB 3.x driver, registered by the
 * dependent plug-in. Every instrumented driver call asks for it, so a loader without one gets a
 * collector that does nothing.
 */
public class CollectorRegistry {

  private static final Map<ClassLoader, MongoDB3Collector> collectors = Collections.synchronizedMap(new WeakHashMap<ClassLoader, MongoDB3Collector>());

  private static final MongoDB3Collector NO_OP = new MongoDB3Collector() {
    public void onStartCall(Object target) {}
    public void onStartCall(Object target, Object options) {}
    public void onExecute(XrMongoDBProtocol protocol) {}
    public void onReturn(Object result) {}
    public void onError(Exception e, String method) {}
    public void onEndCall() {}
    public Object getCurrentQuery() { return null; }
    public void linkThreadToQuery(Object query) {}
  };

  public static void registerCollector(ClassLoader loader, MongoDB3Collector collector) {
    collectors.put(loader, collector);
  }

  public static MongoDB3Collector get(ClassLoader loader) {
    MongoDB3Collector collector = collectors.get(loader);
    return collector != null ? collector : NO_OP;
  }
}
