/*
 * Registers the Hibernate and JPA processors by class name at start-up and keeps no state. Every
 * class name is built by hibernate(), which hands the package-relative name and "org.hibernate" to
 * NoConflict.unshaded. Loops register each class under both package layouts, while
 * ProcedureCallImpl and StoredProcedureQueryImpl are registered once.
 */
package com.talnolio.xrebel.orm;

import com.talnolio.xhub.agent.HibernateEntityCrudInstrumenter;
import com.talnolio.xhub.agent.HibernateHqlQueryInstrumenter;
import com.talnolio.xhub.agent.HibernateListInstrumenter;
import com.talnolio.xhub.agent.HibernateLockInstrumenter;
import com.talnolio.xhub.agent.HibernateParamsInstrumenter;
import com.talnolio.xhub.agent.HibernateProcedureInstrumenter;
import com.talnolio.xhub.agent.HibernateQueryCallInstrumenter;
import com.talnolio.xhub.agent.HibernateSessionInstrumenter;
import com.talnolio.xhub.agent.JpaEntityManagerProcessor;
import com.talnolio.xhub.agent.ProcedureCallProcessor;
import com.talnolio.xhub.agent.QueryProcessor;
import com.talnolio.xhub.agent.TransactionProcessor;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.util.NoConflict;

/**
 * Registers the Hibernate (session, stateless session, HQL and native queries, criteria, lock
 * requests, procedure calls) and JPA (entity manager, queries, stored procedures, transactions)
 * instrumentation. Hibernate 3 keeps its classes in org.hibernate.impl and its JPA classes in
 * org.hibernate.ejb; 4.x and 5.0-5.1 use org.hibernate.internal and org.hibernate.jpa.
 */
@Singleton
public class OrmCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    // Each of the seven registrations below runs for both packages, giving 14 session, query,
    // criteria and lock registrations.
    for (String pkg : new String[]{"internal", "impl"}) {
      services.addClassInstrumentation(hibernate(pkg + ".SessionImpl"), new HibernateSessionInstrumenter(true));
      services.addClassInstrumentation(hibernate(pkg + ".StatelessSessionImpl"), new HibernateEntityCrudInstrumenter(true));
      services.addClassInstrumentation(hibernate(pkg + ".AbstractQueryImpl"), new HibernateParamsInstrumenter(true));
      services.addClassInstrumentation(hibernate(pkg + ".QueryImpl"), new HibernateHqlQueryInstrumenter());
      services.addClassInstrumentation(hibernate(pkg + ".SQLQueryImpl"), new HibernateQueryCallInstrumenter());
      services.addClassInstrumentation(hibernate(pkg + ".CriteriaImpl"), new HibernateListInstrumenter());
      // LockRequestImpl is a nested class, so it is named with $, the binary name Java gives
      // nested classes.
      services.addClassInstrumentation(hibernate(pkg + ".SessionImpl$LockRequestImpl"), new HibernateLockInstrumenter());
    }
    // Outside the loop: only the procedure.internal package is registered for procedure calls.
    services.addClassInstrumentation(hibernate("procedure.internal.ProcedureCallImpl"), new HibernateProcedureInstrumenter());

    // Entity managers pair jpa.spi with ejb while queries and transactions pair jpa.internal with
    // ejb, so two separate loops are needed.
    for (String pkg : new String[]{"jpa.spi", "ejb"}) {
      services.addClassInstrumentation(hibernate(pkg + ".AbstractEntityManagerImpl"), new JpaEntityManagerProcessor(true));
    }
    for (String pkg : new String[]{"jpa.internal", "ejb"}) {
      services.addClassInstrumentation(hibernate(pkg + ".QueryImpl"), new QueryProcessor());
      services.addClassInstrumentation(hibernate(pkg + ".TransactionImpl"), new TransactionProcessor());
    }
    // Registered only under jpa.internal, with no ejb counterpart.
    services.addClassInstrumentation(hibernate("jpa.internal.StoredProcedureQueryImpl"), new ProcedureCallProcessor());
  }

  /**
   * E.g. "internal.SessionImpl" goes to NoConflict.unshaded with the prefix "org.hibernate"; every
   * Hibernate name in initialize passes through here.
   */
  private static String hibernate(String name) {
    return NoConflict.unshaded("org.hibernate", name);
  }
}
