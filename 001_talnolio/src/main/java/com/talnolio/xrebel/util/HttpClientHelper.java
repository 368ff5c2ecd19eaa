/*
 * Gives an Apache HttpClient builder an SSL socket factory built from an SSL context with default
 * settings and the library's default hostname verifier.
 */
package com.talnolio.xrebel.util;

import com.talnolio.xhub.agent.bundled.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.talnolio.xhub.agent.bundled.org.apache.http.impl.client.HttpClientBuilder;
import com.talnolio.xhub.agent.bundled.org.apache.http.ssl.SSLContexts;
import com.talnolio.xrebel.sdk.XRebelFatalException;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public class HttpClientHelper {

  public static void configureHttpClient(HttpClientBuilder httpClientBuilder) {
    try {
      SSLContext sslContext = SSLContexts.custom().build();
      httpClientBuilder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier()));
    } catch (GeneralSecurityException e) {
      // Building the context throws checked exceptions, which are rethrown as the agent's
      // unchecked fatal exception so callers need not handle them.
      throw new XRebelFatalException("Failed to create the client's SSL context", e);
    }

  }
}
