/*
 * Registers the processors that patch MongoDB 3.x driver classes by name, then the stub that
 * activates the dependent plug-in. The loop makes the same seven protocol registrations under both
 * connection packages. The command, collection, iterable and database classes are listed under
 * newer and older names, so one module covers either driver layout. The stub is registered last
 * and is handed this module.
 */
package com.talnolio.xrebel.mongodb3.sdk;

import com.talnolio.xhub.agent.CollectionQueryProcessor;
import com.talnolio.xhub.agent.CollectionWriteProcessor;
import com.talnolio.xhub.agent.CursorIterationProcessor;
import com.talnolio.xhub.agent.DatabaseAdminProcessor;
import com.talnolio.xhub.agent.DatabaseCommandProcessor;
import com.talnolio.xhub.agent.GetMoreInterfaceAdder;
import com.talnolio.xhub.agent.KillCursorInterfaceAdder;
import com.talnolio.xhub.agent.MongoCommandProtocolCBP;
import com.talnolio.xhub.agent.MongoPayloadProtocolCBP;
import com.talnolio.xhub.agent.MongoProtocolInstrumenter;
import com.talnolio.xhub.agent.ProtocolInterfaceAdder;
import com.talnolio.xhub.agent.QueryInterfaceAdder;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.io.IOCollector;

/**
 * Instruments the MongoDB 3.x driver. The calls go to the collector that the dependent plug-in
 * (xr-mongodb3-dependent.jar) registers in the application's class loader; it reports into
 * ioCollector.
 */
@Singleton
public class MongoDB3Module implements CoreModule {

  /**
   * Public: the dependent plug-in, handed this module as its core module, reaches the collector
   * through it.
   */
  public final IOCollector ioCollector;

  @Inject
  public MongoDB3Module(IOCollector ioCollector) {
    this.ioCollector = ioCollector;
  }

  @Override
  public void initialize(BoottimeServices boottime) {
    // 3.6 and later keep the connection classes in internal.connection, earlier ones in connection
    for (String pkg : new String[]{"com.mongodb.internal.connection.", "com.mongodb.connection."}) {
      boottime.addClassInstrumentation(pkg + "DefaultServerConnection", new MongoProtocolInstrumenter(false));
      // Query, get-more and kill-cursor each have their own adder; the three write protocols below
      // share ProtocolInterfaceAdder.
      boottime.addClassInstrumentation(pkg + "QueryProtocol", new QueryInterfaceAdder());
      boottime.addClassInstrumentation(pkg + "GetMoreProtocol", new GetMoreInterfaceAdder());
      boottime.addClassInstrumentation(pkg + "KillCursorProtocol", new KillCursorInterfaceAdder());
      // ProtocolInterfaceAdder gets the XrProtocolType to report and two names from the driver
      // class, e.g. insertRequests and insertRequest.
      boottime.addClassInstrumentation(pkg + "InsertProtocol", new ProtocolInterfaceAdder(XrProtocolType.INSERT, "insertRequests", "insertRequest"));
      boottime.addClassInstrumentation(pkg + "UpdateProtocol", new ProtocolInterfaceAdder(XrProtocolType.UPDATE, "updates", "updateRequest"));
      boottime.addClassInstrumentation(pkg + "DeleteProtocol", new ProtocolInterfaceAdder(XrProtocolType.DELETE, "deletes", "deleteRequest"));
    }
    // Outside the loop, since each layout names its command class differently, and each class gets
    // its own processor.
    boottime.addClassInstrumentation("com.mongodb.internal.connection.CommandProtocolImpl", new MongoPayloadProtocolCBP());
    boottime.addClassInstrumentation("com.mongodb.connection.CommandProtocol", new MongoCommandProtocolCBP());

    // Sync API classes come in pairs, under client.internal and directly under com.mongodb, each
    // pair sharing one processor type.
    boottime.addClassInstrumentation("com.mongodb.client.internal.MongoCollectionImpl", new CollectionQueryProcessor());
    boottime.addClassInstrumentation("com.mongodb.MongoCollectionImpl", new CollectionQueryProcessor());
    boottime.addClassInstrumentation("com.mongodb.client.internal.MongoIterableImpl", new CursorIterationProcessor());
    boottime.addClassInstrumentation("com.mongodb.MongoIterableImpl", new CursorIterationProcessor());
    boottime.addClassInstrumentation("com.mongodb.client.internal.MongoDatabaseImpl", new DatabaseCommandProcessor());
    boottime.addClassInstrumentation("com.mongodb.MongoDatabaseImpl", new DatabaseCommandProcessor());
    // the async driver
    boottime.addClassInstrumentation("com.mongodb.async.client.MongoCollectionImpl", new CollectionWriteProcessor());
    // Async classes are registered under one name each, with write and admin processors instead of
    // the sync query and command ones.
    boottime.addClassInstrumentation("com.mongodb.async.client.MongoDatabaseImpl", new DatabaseAdminProcessor());

    boottime.registerModule(new MongoDB3ModuleStub(this));
  }
}
