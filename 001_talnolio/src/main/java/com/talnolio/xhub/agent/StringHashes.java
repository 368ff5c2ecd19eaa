package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.commons.codec.digest.DigestUtils;

/**
 * Short stable hashes of texts such as queries, so equal queries can be grouped by their hash.
 */
public class StringHashes {

  /**
   * Hex MD5 of the UTF-8 text, or null for null.
   */
  public static String hash(String text) {
    return text != null ? DigestUtils.md5Hex(text) : null;
  }
}
