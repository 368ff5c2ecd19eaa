package com.talnolio.xrebel.sdk.appsourceinfo;

/**
 * Tells, for a request context, where its application can be looked for.
 */
public interface AppSourceInfo {
}
