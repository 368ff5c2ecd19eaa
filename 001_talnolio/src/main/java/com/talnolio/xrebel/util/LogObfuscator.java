/*
 * When the switch given at construction is on, replaces log values with a placeholder holding a
 * type label and the hex String hashCode of the value, so equal values give equal placeholders.
 * When it is off, each method returns its input unchanged.
 */
package com.talnolio.xrebel.util;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;

import java.util.Arrays;
import java.util.List;

@Singleton
public class LogObfuscator {
  private static final List<String> startWords = Arrays.asList(new String[]{"select", "insert", "update", "delete"});

  private final boolean doObfuscate;

  @Inject
  public LogObfuscator(RebelConfiguration conf) {
    this(conf.t);
  }

  public LogObfuscator(boolean doObfuscate) {
    this.doObfuscate = doObfuscate;
  }

  public String handleToken(String token, String type) {
    if (!doObfuscate || token == null)
      return token;

    return String.format("<obfuscated %s %s>", type, obfuscate(token));
  }

  public String handleIOQuery(String token, IOEvent.EventType forced) {
    return handleIOQuery(token, forced.name());
  }

  public String handleIOQuery(String token, String defaultType) {
    if (!doObfuscate)
      return token;

    // Example: "select * from t" with type SQL gets the label "SQL select query", while "SELECT
    // ..." gets only "SQL query".
    String type = getType(token, defaultType) + " query";
    return handleToken(token, type);
  }

  private String getType(String token, String defaultType) {
    if (token != null) {
      String start = getStartWord(token);
      if (start.length() > 0)
        return defaultType + " " + start;
    }
    return defaultType;
  }

  private String getStartWord(String token) {
    for (String startWord : startWords) {
      startWord = startWord.trim().toLowerCase();
      // The match is case-sensitive against the untouched query, so only lowercase statements get
      // a verb label.
      if (token.startsWith(startWord)) {
        return startWord;
      }
    }
    return "";
  }

  public String handleURL(String url, String packageName) {
    if (!doObfuscate || url == null)
      return url;

    String[] p = new String[2];

    int i = url.indexOf(packageName);
    if (i > -1) {
      p[0] = url.substring(0, i);
      p[1] = "/" + url.substring(i);
    } else if (url.endsWith("/xrebel")) {
      int pos = url.indexOf("/xrebel");
      p[0] = url.substring(0, pos);
      p[1] = "/xrebel";
    } else {
      p[0] = url;
      p[1] = "";
    }

    return String.format("<obfuscated url %s>%s", obfuscate(p[0]), p[1]);
  }

  private String obfuscate(String val) {
    return Integer.toHexString(val.hashCode());
  }
}
