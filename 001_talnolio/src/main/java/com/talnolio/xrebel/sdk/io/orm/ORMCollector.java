/*
 * Records ORM activity (JPA and Hibernate queries, calls, procedure calls and
 * persistent-collection calls) as ORM contexts. Each register method asks CurrentSinks.start for
 * an ORM context, passing a supplier that wraps freshly built query info in an OrmContext. It then
 * hands the result to registerContextInfo, which sends the info to the IOManager, the context's
 * StackInfo sink and the optional listener. doneCall is the matching end: it fetches the current
 * ORM context, gives it to the finisher when one is set, and stops it. The latest constructed
 * instance is also reachable statically through getInstance.
 */
package com.talnolio.xrebel.sdk.io.orm;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.io.orm.ORMInfoBuilder;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.OrmContext;
import com.talnolio.xrebel.sdk.io.IOQueryListener;
import com.talnolio.xrebel.sdk.protocol.StackInfo;

@Singleton
public final class ORMCollector {

  private static Logger logger = LoggerFactory.getLogger("ORM");

  /**
   * Set by the constructor, so getInstance returns null until one collector has been built, and
   * returns the most recently built one if there are several.
   */
  private static ORMCollector instance;

  private final IOManager underlying;

  private final ORMInfoBuilder infoBuilder;

  private final RequestFinisher requestFinisher;

  /**
   * Optional binding: stays null when no listener is bound, so registerContextInfo checks it
   * before each notification.
   */
  @Inject(optional = true)
  private IOQueryListener ioListener;

  public static ORMCollector getInstance() {
    return instance;
  }

  @Inject
  public ORMCollector(IOManager underlying, final ORMInfoBuilder infoBuilder, final RequestFinisher finisher, RebelConfiguration configuration) {
    instance = this;
    this.underlying = underlying;
    this.infoBuilder = infoBuilder;
    // the finisher is only used when enabled in the configuration
    this.requestFinisher = configuration.ormFinisherEnabled ? finisher : null;
  }

  public boolean registerJPAQuery(final String query, final String className, final String methodName, final XrORMQueryParams params) {
    // Building the query info is left to the supplier given to CurrentSinks.start. A null context
    // from start makes this method return false and nothing is registered.
    OrmContext context = CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.buildQueryInfo(StackInfo.StackInfoType.JPA, query, className, methodName, params));
      }
    });
    return registerContextInfo(context);
  }

  public boolean registerJPACall(final Object object, final String className, final String methodName, final Object[] args, final Object entityId) {
    OrmContext context = CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.buildCallInfo(StackInfo.StackInfoType.JPA, object, className, methodName, args, entityId));
      }
    });
    return registerContextInfo(context);
  }

  public boolean registerHQLQuery(final String query, final String className, final String methodName, final XrORMQueryParams params) {
    OrmContext context = CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.buildQueryInfo(StackInfo.StackInfoType.Hibernate, query, className, methodName, params));
      }
    });
    return registerContextInfo(context);
  }

  public boolean registerHibernateCall(final Object object, final String className, final String methodName, final Object[] args, final Object entityId) {
    OrmContext context = CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.buildCallInfo(StackInfo.StackInfoType.Hibernate, object, className, methodName, args, entityId));
      }
    });
    return registerContextInfo(context);
  }

  /**
   * Built like registerJPACall but always with a null entity id.
   */
  public boolean registerJPAProcedureCall(final Object object, final String className, final String methodName, final Object[] args, final String procedureName) {
    OrmContext context = CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.buildCallInfo(StackInfo.StackInfoType.JPA, object, className, methodName, args, null));
      }
    });
    return registerContextInfo(context);
  }

  public boolean registerHibernateProcedureCall(final Object object, final String className, final String methodName, final Object[] args, final String procedureName) {
    OrmContext context = CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.buildCallInfo(StackInfo.StackInfoType.Hibernate, object, className, methodName, args, null));
      }
    });
    return registerContextInfo(context);
  }

  /**
   * Unlike the other register methods, this builds collection info from the owning entity, its id
   * and the collection role.
   */
  public boolean registerHibernatePersistentCollectionCall(final Object object, final String className, final String methodName, final Object[] args, final Object entity, final Object entityId, final String role) {
    OrmContext context = CurrentSinks.start(ContextType.ORM, new Supplier<OrmContext>() {
      @Override
      public OrmContext get() {
        return new OrmContext(infoBuilder.buildCollectionInfo(StackInfo.StackInfoType.Hibernate, className, methodName, entity, entityId, role));
      }
    });
    return registerContextInfo(context);
  }

  /**
   * Closes the ORM context opened by a register method that returned true.
   */
  public void doneCall() {
    OrmContext context = (OrmContext) CurrentSinks.get(ContextType.ORM);
    // A missing context is logged as an error and ignored rather than thrown, so the instrumented
    // call is not disturbed.
    if (context == null) {
      logger.error("OrmContext is null in doneCall()");
      return;
    }
    // Null unless ormFinisherEnabled was set at construction, so finishing is skipped when
    // disabled.
    if (requestFinisher != null) {
      requestFinisher.finish(context);
    }
    // Stopping comes after finishing, so the finisher receives the context before it is closed.
    CurrentSinks.stop(context);
  }

  /**
   * Returns true only when a context was obtained. That tells the caller that registration
   * happened and that a doneCall should follow.
   */
  private boolean registerContextInfo(OrmContext context) {
    if (context != null) {
      // The same info object goes both to the IOManager and into the context's own StackInfo sink,
      // before the listener sees the context.
      underlying.registerStackInfo(context.stackInfo.info);
      context.getSink(StackInfo.class).add(context.stackInfo.info);
      if (ioListener != null) {
        ioListener.registerOrm(context);
      }
      return true;
    }
    return false;
  }

}
