/*
 * Splits ';'-separated key/value pairs off a request URL, keeping the text before the first ';' as
 * the URL and merging the pairs over a copy of the given HTTP parameters.
 */
package com.talnolio.xrebel.util;

import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtraPathInfoExtractor {

  private static final char PARAM_DELIMITOR = ';';

  public static class ExtraPathParams {
    public final String requestUrl;
    public final Map<String, List<String>> parameters = new HashMap<String, List<String>>();

    public ExtraPathParams(String requestUrl, Map<String, List<String>> httpParams, int indexOfDelimitor) {
      if (httpParams != null) {
        parameters.putAll(httpParams);
      }
      // Example: "/shop/cart;sid=42;flag" gives the URL "/shop/cart", with sid -> ["42"] and flag
      // -> [""].
      this.requestUrl = requestUrl.substring(0, indexOfDelimitor);

      int paramsIndex = indexOfDelimitor + 1;
      // A trailing ';' leaves no parameter text, so nothing is added.
      if (paramsIndex < requestUrl.length()) {
        // StringUtils.split drops empty pieces, so ";;" adds no blank key.
        String[] params = StringUtils.split(requestUrl.substring(paramsIndex), PARAM_DELIMITOR);
        for (String param: params){
          Pair<String, String> kv = parseKeyValuePair(param);
          // Done after putAll, so a path parameter replaces an HTTP parameter of the same name.
          parameters.put(kv.left, Arrays.asList(kv.right));
        }
      }
    }

    private static Pair<String, String> parseKeyValuePair(String param) {
      int eq = param.indexOf('=');
      if (eq >= 0) {
        return Pair.of(param.substring(0, eq), param.substring(eq + 1));
      } else {
        return Pair.of(param, "");
      }
    }
  }

  /**
   * Returns null when the URL has no ';', which tells the caller that nothing was split off.
   */
  public static ExtraPathParams checkForExtraParams(String requestUrl, Map<String, List<String>> httpParams) {
    int indexOfDelimitor = requestUrl.indexOf(PARAM_DELIMITOR);
    if (indexOfDelimitor > -1) {
      return new ExtraPathParams(requestUrl, httpParams, indexOfDelimitor);
    } else {
      return null;
    }
  }

}
