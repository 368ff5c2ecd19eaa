/*
 * Runs actions through `SecurityController.doWithoutSecurityManager` instead of
 * `AccessController`; `Privileged.useUnrestricted` installs it. Both overloads pass the action on
 * unchanged and return its result.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.security.sdk.SecurityController;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class UnrestrictedPrivilegedRunner implements PrivilegedRunner {
    @Override
    public <T> T runPrivileged(PrivilegedAction<T> action) {
        return SecurityController.doWithoutSecurityManager(action);
    }

    @Override
    public <T> T runPrivileged(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
        return SecurityController.doWithoutSecurityManager(action);
    }
}
