/*
 * Lets `Privileged` swap how actions run, either through `AccessController` or through
 * `SecurityController`.
 */
package com.talnolio.xhub.agent;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public interface PrivilegedRunner {
    <T> T runPrivileged(PrivilegedAction<T> action);

    <T> T runPrivileged(PrivilegedExceptionAction<T> action) throws PrivilegedActionException;
}
