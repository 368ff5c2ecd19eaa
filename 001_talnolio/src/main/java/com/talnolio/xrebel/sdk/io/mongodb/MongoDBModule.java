/*
 * Registers at boot the bytecode instrumentation for the MongoDB 2.x driver classes and keeps a
 * JSON serializer per class loader. initialize adds the instrumenters and a stub bound to this
 * module. addSerializer fills the map and getSerializer reads it, falling back to a fresh default
 * when the loader has none.
 */
package com.talnolio.xrebel.sdk.io.mongodb;

import com.talnolio.xhub.agent.MongoCollectionNameProcessor;
import com.talnolio.xhub.agent.MongoDBCursorInstrumenter;
import com.talnolio.xhub.agent.MongoDBJsonSerializer;
import com.talnolio.xhub.agent.MongoDBMessageInstrumenter;
import com.talnolio.xhub.agent.MongoDBMessageStubInstrumenter;
import com.talnolio.xhub.agent.MongoDBModuleStub;
import com.talnolio.xhub.agent.MongoDBSendInstrumenter;
import com.talnolio.xhub.agent.MongoDBUpdateInstrumenter;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Instruments the MongoDB 2.x driver and keeps the JSON serializer of each class loader that holds
 * one. The dependent plug-in (xr-mongodb-dependent.jar) adds the shell-mode serializer.
 */
@Singleton
public class MongoDBModule implements CoreModule {

  /**
   * Weak keys let a class loader be collected along with its serializer, and the synchronized
   * wrapper guards puts and gets made from different threads.
   */
  private final Map<ClassLoader, JSONSerializer> serializers = Collections.synchronizedMap(new WeakHashMap<ClassLoader, JSONSerializer>());

  @Override
  public void initialize(BoottimeServices boottime) {
    boottime.addClassInstrumentation("com.mongodb.OutMessage", new MongoDBMessageInstrumenter());
    boottime.addClassInstrumentation("com.mongodb.RequestMessage", new MongoDBMessageStubInstrumenter());
    boottime.addClassInstrumentation("com.mongodb.BaseWriteCommandMessage", new MongoCollectionNameProcessor());
    boottime.addClassInstrumentation("com.mongodb.UpdateCommandMessage", new MongoDBUpdateInstrumenter());
    boottime.addClassInstrumentation("com.mongodb.QueryResultIterator", new MongoDBCursorInstrumenter());
    boottime.addClassInstrumentation("com.mongodb.DBTCPConnector", new MongoDBSendInstrumenter());
    boottime.addClassInstrumentation("com.mongodb.DBCollectionImpl", new MongoDBSendInstrumenter());
    // The stub is given this module, so the plug-in it loads can reach addSerializer.
    boottime.registerModule(new MongoDBModuleStub(this));
  }

  public void addSerializer(ClassLoader loader, JSONSerializer serializer) {
    // A later add for the same loader replaces the earlier serializer.
    serializers.put(loader, serializer);
  }

  /**
   * The serializer added for the loader, else one that calls the driver's com.mongodb.util.JSON.
   */
  public JSONSerializer getSerializer(ClassLoader loader) {
    JSONSerializer serializer = serializers.get(loader);
    // The fallback is not stored, so a serializer added later for this loader is used from then
    // on.
    return serializer != null ? serializer : new MongoDBJsonSerializer(loader);
  }
}
