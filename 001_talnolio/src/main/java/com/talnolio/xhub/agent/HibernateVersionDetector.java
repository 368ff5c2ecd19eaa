package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

/**
 * Tells whether the Hibernate in a class pool is an older release by checking which getIdentifier
 * signature EntityPersister declares.
 */
public class HibernateVersionDetector {
  static final Logger log = LoggerFactory.getLogger("HibernateVersion");

  /**
   * Returns false when EntityPersister is missing, or when it declares getIdentifier(Object,
   * SessionImplementor) with SessionImplementor in either org.hibernate.engine or
   * org.hibernate.engine.spi. It returns true only when both lookups fail. pool.get with an array
   * throws NotFoundException when any named class is absent, so a missing SessionImplementor also
   * counts as not found.
   */
  public static boolean isOldHibernate(ClassPool pool) {
    CtClass cc;
    try {
      cc = pool.get("org.hibernate.persister.entity.EntityPersister");
    } catch (NotFoundException e) {
      // A missing persister is logged as an error but treated as a new Hibernate.
      log.error("Entity persister not found. Assuming new Hibernate (3.5+) is used");
      return false;
    }

    try {
      cc.getDeclaredMethod(
          "getIdentifier",
          pool.get(new String[]{
              "java.lang.Object",
              "org.hibernate.engine.SessionImplementor"
          })
      );
      log.debug("Found session implementor. New Hibernate (3.5+) is used");
      return false;
    } catch (NotFoundException e) {
      log.debug("SessionImplementor not found in initial package");
      try {
        cc.getDeclaredMethod(
            "getIdentifier",
            pool.get(new String[]{
                "java.lang.Object",
                "org.hibernate.engine.spi.SessionImplementor"
            })
        );
        log.debug("Found SessionImplementor in spi package. New Hibernate (3.5+) is used.");
        return false;
      } catch (NotFoundException e1) {
        log.debug("Didn't find spi.SessionImplementor. Assuming old Hibernate (pre 3.5) is used");
        return true;
      }
    }
  }
}
