package com.talnolio.xrebel.sdk.io.httpclient3;

/**
 * Added to Commons HttpClient 3 connections by HttpClient3ConnectionPortAdder.
 */
public interface HttpClient3Connection {

  /**
   * The port of the open socket, else the configured one.
   */
  int __xr__getPort();
}
