package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.nanoxml.XMLElement;

import java.io.IOException;
import java.util.Hashtable;

/**
 * An element of a parsed XML document (NanoXML lite); its children are XmlNodes too.
 */
public class XmlNode extends XMLElement {

  private final Hashtable entities;
  private final boolean skipLeadingWhitespace;
  private final boolean ignoreCase;

  /**
   * NanoXML lite numbers only the root element; the parser's line is counted here so that child
   * elements get theirs too.
   */
  private int parserLine = 1;
  private int lineNumber;

  public XmlNode(Hashtable entities, boolean skipLeadingWhitespace, boolean ignoreCase) {
    this(entities, skipLeadingWhitespace, true, ignoreCase);
  }

  protected XmlNode(Hashtable entities, boolean skipLeadingWhitespace, boolean fillBasicConversionTable, boolean ignoreCase) {
    super(entities, skipLeadingWhitespace, fillBasicConversionTable, ignoreCase);
    this.entities = entities;
    this.skipLeadingWhitespace = skipLeadingWhitespace;
    this.ignoreCase = ignoreCase;
  }

  @Override
  protected XMLElement createAnotherElement() {
    return new XmlNode(entities, skipLeadingWhitespace, false, ignoreCase);
  }

  @Override
  protected char readChar() throws IOException {
    char c = super.readChar();
    if (c == '\n') {
      parserLine++;
    }
    return c;
  }

  @Override
  protected void unreadChar(char c) {
    if (c == '\n') {
      parserLine--;
    }
    super.unreadChar(c);
  }

  @Override
  protected void scanElement(XMLElement element) throws IOException {
    if (element instanceof XmlNode && element != this) {
      ((XmlNode) element).lineNumber = parserLine;
    }
    super.scanElement(element);
  }

  public int getLineNumber() {
    return lineNumber > 0 ? lineNumber : getLineNr();
  }
}
