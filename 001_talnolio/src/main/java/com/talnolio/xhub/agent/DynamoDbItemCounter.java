/*
 * Counts the items in a DynamoDB response for an intercepted HTTP call. countItems parses the
 * response body as JSON and reads the operation name from the X-Amz-Target request header.
 * extractCount then takes the numeric Count field, or counts one for a GetItem response that holds
 * an Item.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.io.DynamoDBIOQuery;
import com.talnolio.xrebel.sdk.io.MutableHttpQueryInfo;
import com.talnolio.xrebel.sdk.protocol.Pair;

import java.util.Collections;
import java.util.Map;

public class DynamoDbItemCounter {
  private static Logger logger = LoggerFactory.getLogger("DynamoDB");
  private static final ObjectMapper objectMapper = new ObjectMapper();

  public static int countItems(DynamoDBIOQuery query) {
    MutableHttpQueryInfo httpQueryInfo = query.httpIOQuery.httpQueryInfo;
    Map<String, Object> responseMap;
    try {
      // An unparsable body is logged and treated as an empty map, so the count falls to zero
      // instead of failing the conversion.
      responseMap = objectMapper.readValue(httpQueryInfo.responseBody, Map.class);
    } catch (Exception e) {
      logger.info("Failed to read body", e);
      responseMap = Collections.emptyMap();
    }
    String target = findHeaderValue(httpQueryInfo.requestHeaders, "X-Amz-Target");
    String targetOperation = parseTargetOperation(target);
    return extractCount(responseMap, targetOperation);
  }

  private static int extractCount(Map<String, Object> responseMap, String targetOperation) {
    int count = 0;
    Object countValue = responseMap.get("Count");
    if (countValue != null) {
      try {
        // Count is parsed through its string form; a value that is not an integer leaves the count
        // at zero.
        count = Integer.parseInt(countValue.toString());
      } catch (NumberFormatException e) {
        // ignore
      }
    } else if ("GetItem".equalsIgnoreCase(targetOperation) && responseMap.containsKey("Item")) {
      count = 1;
    }
    return count;
  }

  private static String findHeaderValue(Pair[] requestHeaders, String headerName) {
    for (Pair header : requestHeaders) {
      if (headerName.equals(header.name)) {
        return header.value;
      }
    }
    return null;
  }

  // The target header has the form "<prefix>.<operation>"
  private static String parseTargetOperation(String target) {
    // Splits at the first dot only, so "X.GetItem" yields "GetItem"; the header must be present
    // and hold a dot.
    String[] parts = target.split("\\.", 2);
    return parts[1];
  }
}
