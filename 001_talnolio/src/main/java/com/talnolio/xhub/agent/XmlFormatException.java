package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.nanoxml.XMLParseException;

/**
 * A profiling configuration document that is not well formed or breaks its rules. The parser's own
 * syntax errors arrive as its superclass.
 */
public class XmlFormatException extends XMLParseException {

  public XmlFormatException(String name, int lineNumber, String message) {
    super(name, lineNumber, message);
  }
}
