package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.sdk.io.HttpIOQuery;

import java.util.UUID;

/**
 * Told about outgoing web service calls: before the call, while headers can still be added, and
 * after its query is complete.
 */
public interface WebServiceCallListener {

  void beforeCall(XrHttpRequest request, UUID ioQueryId);

  void afterCall(XrIoHttpRequest request, HttpIOQuery query);
}
