/*
 * Reads a Content-Security-Policy header from a request or a response and extracts a nonce from
 * it. replace then puts that nonce into three placeholders of a template, or removes the
 * placeholders when no nonce is found.
 */
package com.talnolio.xrebel.reqint.injection;

import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;

public class XrCSPNonce {

  private final String nonce;

  public XrCSPNonce(XrHttpServletRequest request) {
    this(getNonceFromRequest(request));
  }

  public XrCSPNonce(XrHttpServletResponse response) {
    this(getNonceFromResponse(response));
  }

  /**
   * For "script-src 'nonce-abc123' 'self'", the text after the last "nonce-" is "abc123' 'self'",
   * and the text before its first quote is "abc123". A null header, an empty header or a header
   * without "nonce-" all end as a null nonce.
   */
  private XrCSPNonce(String contentSecurityPolicy) {
    nonce = StringUtils.trimToNull(
      StringUtils.substringBefore(
        StringUtils.substringAfterLast(contentSecurityPolicy, "nonce-"), "'"));
  }

  /**
   * With a null nonce, all three placeholders become empty strings so that no tokens are left in
   * the output. With the nonce abc, the attribute placeholder becomes nonce="abc".
   */
  public String replace(String template) {
    return template.replace(
      "${xrNonceAttribute}",
      nonce == null ? "" : "nonce=\"" + nonce + "\"")
      .replace(
    "${xrNonceValue}",
    nonce == null ? "" : "var __xrNonce = \"" + nonce + "\";")
      .replace(
      "${xrNonceWindowValue}",
      nonce == null ? "" : "window.__xrNonce = \"" + nonce + "\";");
  }

  // An IllegalAccessError on the header lookup yields an empty policy
  private static String getNonceFromRequest(XrHttpServletRequest request) {
    try {
      return request.getHeader("Content-Security-Policy");
    }
    catch (IllegalAccessError e) {
      return "";
    }
  }

  /**
   * As with the request lookup, the empty policy returned here later gives a null nonce.
   */
  private static String getNonceFromResponse(XrHttpServletResponse response) {
    try {
      return response.getHeader("Content-Security-Policy");
    }
    catch (IllegalAccessError e) {
      return "";
    }
  }
}
