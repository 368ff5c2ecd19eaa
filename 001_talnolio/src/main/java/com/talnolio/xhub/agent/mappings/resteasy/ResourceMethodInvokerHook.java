package com.talnolio.xhub.agent.mappings.resteasy;

/**
 * The ResourceMethodHook for RESTEasy's resource method invoker class (3.x), which has the same
 * invokeOnTarget and getHttpMethods.
 */
public class ResourceMethodInvokerHook extends ResourceMethodHook {
}
