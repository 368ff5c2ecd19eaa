/*
 * Runs actions through `AccessController.doPrivileged`, so they run with this code's own
 * permissions rather than its callers'. The checked variant reports failures wrapped in
 * `PrivilegedActionException`.
 */
package com.talnolio.xhub.agent;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class DefaultPrivilegedRunner implements PrivilegedRunner {
    @Override
    public <T> T runPrivileged(PrivilegedAction<T> action) {
        return AccessController.doPrivileged(action);
    }

    @Override
    public <T> T runPrivileged(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
        return AccessController.doPrivileged(action);
    }
}
