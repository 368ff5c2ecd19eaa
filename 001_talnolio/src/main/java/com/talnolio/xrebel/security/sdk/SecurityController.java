package com.talnolio.xrebel.security.sdk;

import com.talnolio.xrebel.util.SecurityManagerMonitor;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs the agent's own work past an installed SecurityManager. Works once SecurityManager is
 * patched to consult SecurityManagerMonitor; until then the actions still run privileged.
 * Per thread.
 */
public class SecurityController {

  public static void disableSecurityManager() {
    SecurityManagerMonitor.setActive(true);
  }

  public static void enableSecurityManager() {
    SecurityManagerMonitor.setActive(false);
  }

  /**
   * The state before the call is put back afterwards, so nested calls keep the outer one's state.
   */
  public static <T> T doWithoutSecurityManager(PrivilegedAction<T> action) {
    boolean was = SecurityManagerMonitor.setActive(true);
    try {
      return AccessController.doPrivileged(action);
    }
    finally {
      SecurityManagerMonitor.setActive(was);
    }
  }

  public static <T> T doWithoutSecurityManager(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
    boolean was = SecurityManagerMonitor.setActive(true);
    try {
      return AccessController.doPrivileged(action);
    }
    finally {
      SecurityManagerMonitor.setActive(was);
    }
  }
}
