/*
 * Singleton privileged action that returns the current thread's context class loader, so the
 * lookup can run through a privileged call.
 */
package com.talnolio.xhub.agent;

import java.security.PrivilegedAction;

final class ContextClassLoaderAction implements PrivilegedAction {

  private static final ContextClassLoaderAction INSTANCE = new ContextClassLoaderAction();

  private ContextClassLoaderAction() {}

  @Override
  public Object run() {
    return Thread.currentThread().getContextClassLoader();
  }

  public static PrivilegedAction getInstance() {
    return INSTANCE;
  }
}
