/*
 * Records ORM operations as IO events for the current request context. Each register method passes
 * CurrentSinks.start a supplier that builds an OrmContext from ORMInfoBuilder, tagged with the JPA
 * or Hibernate event type. The method then reports whether start returned a context. doneCall
 * closes that pair. It fetches the current ORM context, forwards the context's query to the
 * IOManager when IO happened, hands the context to the request finisher when that is enabled, and
 * then stops the context.
 */
package com.talnolio.xrebel.orm.sdk;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.orm.ORMInfoBuilder;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.OrmContext;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;

@Singleton
public final class ORMCollector {
  
  /**
   * Static logger under the "ORM" category; here it is used only for the missing-context error in
   * doneCall.
   */
  private static Logger logger = LoggerFactory.getLogger("ORM");
  /**
   * Receives the ormQuery of each finished context that reported IO.
   */
  private final IOManager underlying;
  private final RequestFinisher requestFinisher;
  
  private final ORMInfoBuilder infoBuilder;

  @Inject
  public ORMCollector(IOManager underlying, ORMInfoBuilder infoBuilder, RequestFinisher requestFinisher, RebelConfiguration conf) {
    this.underlying = underlying;
    this.infoBuilder = infoBuilder;
    // This field is null when the configuration disables request finishing, and doneCall checks
    // for null before calling finish, so this one field switches that step on or off.
    this.requestFinisher = conf.requestFinisherEnabled ? requestFinisher : null;
  }
  
  /**
   * Registers JPA style query
   */
  public boolean registerJPAQuery(final String query, final String className, final String methodName, final XrORMQueryParams params) {
    // The returned boolean only shows whether CurrentSinks.start gave back a non-null value; the
    // supplier builds the OrmContext, here from the query text with the jpa event type.
    return CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.buildQuery(IOEvent.EventType.jpa, query, className, methodName, params));
      }
    }) != null;
  }

  /**
   * Registers JPA style call in case when we don't have actual query text.
   */
  public boolean registerJPACall(final Object object, final String className, final String methodName, final Object[] args, final Object entityId) {
    // When there is no query text, buildCall describes the operation from the invoked object,
    // class and method names, arguments and entity id.
    return CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.buildCall(IOEvent.EventType.jpa, object, className, methodName, args, entityId));
      }
    }) != null;
  }
  
  /**
   * Registers Hibernate's query
   */
  public boolean registerHQLQuery(final String query, final String className, final String methodName, final XrORMQueryParams params) {
    // Same flow as registerJPAQuery, but the query info is tagged with the hibernate event type.
    return CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.buildQuery(IOEvent.EventType.hibernate, query, className, methodName, params));
      }
    }) != null;
  }
  
  /**
   * Registers hibernate style call in case when we don't have actual query text.
   */
  public boolean registerHibernateCall(final Object object, final String className, final String methodName, final Object[] args, final Object entityId) {
    // Hibernate counterpart of registerJPACall, built by buildCall with the hibernate event type.
    return CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.buildCall(IOEvent.EventType.hibernate, object, className, methodName, args, entityId));
      }
    }) != null;
  }
  
  /**
   * Registers call to procedure
   */
  public boolean registerJPAProcedureCall(final Object object, final String className, final String methodName, final Object[] args, final String procedureName)
  {
    // Built by buildCall with the jpa event type and a null entity id.
    return CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.buildCall(IOEvent.EventType.jpa, object, className, methodName, args, null));
      }
    }) != null;
  }
  
  /**
   * Registers call to procedure
   */
  public boolean registerHibernateProcedureCall(final Object object, final String className, final String methodName, final Object[] args, final String procedureName)
  {
    // Hibernate counterpart of the JPA procedure registration, also with a null entity id.
    return CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.buildCall(IOEvent.EventType.hibernate, object, className, methodName, args, null));
      }
    }) != null;
  }
  
  /**
   * Info comes from buildCollectionCall with the entity, its id and the collection role, tagged
   * hibernate.
   */
  public boolean registerHibernatePersistentCollectionCall(final Object object, final String className, final String methodName, final Object[] args, final Object entity, final Object entityId, final String role)
  {
    return CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.buildCollectionCall(IOEvent.EventType.hibernate, className, methodName, entity, entityId, role));
      }
    }) != null;
  }
  
  /**
   * At the very end of ORM method call dispatches eventual IO to the sink.
   */
  public void doneCall() {
    // Reads the context opened by a register method; calling doneCall without a context leads only
    // to the error log below.
    final OrmContext context = CurrentSinks.get(ContextType.ORM);
    if(context == null) {
      logger.error("OrmContext is null in doneCall()");
    } else {
      // A context in which no IO happened is not added to the IOManager.
      if(context.hasIO)
        underlying.add(context.ormQuery);
      if(requestFinisher != null)
        requestFinisher.finish(context);
      // Stopping comes after both the IO step and the finisher step, which use this context.
      CurrentSinks.stop(context);
    }
  }
}
