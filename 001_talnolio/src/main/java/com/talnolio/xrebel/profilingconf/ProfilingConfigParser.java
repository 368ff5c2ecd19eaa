/*
 * Parses the profiling config XML into a ParsedProfilingConfig. The constructor reads the document
 * and requires a profilingConfig root. parse then walks the root's children in order: entryPoint
 * elements go to the class, method or pattern lists, and both whitelists are read line by line.
 * Structural problems throw XmlFormatException and stop the parse, while invalid name templates
 * are only collected in errors and the affected name is dropped. The lists and counters live in
 * fields, so a second parse call appends to the same lists.
 */
package com.talnolio.xrebel.profilingconf;

import com.talnolio.xhub.agent.XmlFormatException;
import com.talnolio.xhub.agent.XmlNode;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ProfilingConfigParser {
  private final XmlNode xml;
  private final List<ParsedProfilingConfig.ClassEntry> classEntries = new ArrayList<ParsedProfilingConfig.ClassEntry>();
  private final List<ParsedProfilingConfig.MethodEntry> methodEntries = new ArrayList<ParsedProfilingConfig.MethodEntry>();
  private final List<String> tracingWhitelist = new ArrayList<String>();
  private final List<String> entryPointWhitelist = new ArrayList<String>();
  private final List<EntryPointRule> patternEntries = new ArrayList<EntryPointRule>();
  private final List<String> errors = new ArrayList<String>();
  /**
   * Counted once per entryPoint element and once per accepted setName or appendToName; these feed
   * EntryPointStats in that order.
   */
  private int entryPointCount, setNameCount, appendToNameCount;

  public ProfilingConfigParser(Reader configReader) throws XmlFormatException, IOException {
    xml = new XmlNode(new Hashtable<String, String>(), false, false);
    xml.parseFromReader(configReader);
    if (!"profilingConfig".equals(xml.getName()))
      throw new XmlFormatException(xml.getName(), xml.getLineNumber(), "Element named profilingConfig expected.");
  }

  public ParsedProfilingConfig parse() {
    // Any child other than the three known elements aborts the whole parse.
    for (XmlNode node : (Vector<XmlNode>) xml.getChildren()) {
      if ("entryPoint".equals(node.getName())) {
        parseEntryPoint(node);
      } else if ("tracingWhitelist".equals(node.getName())) {
        readWhitelist(node, tracingWhitelist);
      } else if ("entryPointWhitelist".equals(node.getName())) {
        readWhitelist(node, entryPointWhitelist);
      } else {
        throw new XmlFormatException(node.getName(), node.getLineNumber(), "Element named entryPoint, entryPointWhitelist or tracingWhitelist expected.");
      }
    }
    return new ParsedProfilingConfig(classEntries, methodEntries, patternEntries, tracingWhitelist, entryPointWhitelist, errors, new EntryPointStats(entryPointCount, setNameCount, appendToNameCount));
  }

  private void parseEntryPoint(XmlNode node) {
    ++entryPointCount;
    String className = (String) node.getAttribute("class");
    String pattern = (String) node.getAttribute("pattern");

    // When both class and pattern are present, class wins and pattern is ignored.
    if (className != null) {
      addClassEntry(node, className);
    } else if (pattern != null) {
      addPatternEntry(node, pattern);
    } else {
      throw new XmlFormatException(node.getName(), node.getLineNumber(), "Either the class or the pattern attribute must be defined.");
    }
  }

  private void addClassEntry(XmlNode node, String className) {
    requireNonEmpty(node, "class", className);

    String methodName = (String) node.getAttribute("method");
    // A missing method attribute is allowed; only a present but blank one throws.
    requireNonEmpty(node, "method", methodName);

    Optional<EntryPointName> entryPoint = parseEntryPointName(node);
    // With a method the entry becomes a MethodEntry, otherwise a class-level ClassEntry; either
    // kind may lack an entry point name.
    if (methodName != null) {
      methodEntries.add(new ParsedProfilingConfig.MethodEntry(className, methodName, entryPoint));
    } else {
      classEntries.add(new ParsedProfilingConfig.ClassEntry(className, entryPoint));
    }
  }

  private void addPatternEntry(XmlNode node, String pattern) {
    requireNonEmpty(node, "pattern", pattern);

    Optional<EntryPointName> name = parseEntryPointName(node);
    // A pattern without a usable name throws, including when its template failed validation and
    // was dropped to null.
    if (name.isPresent()) {
      patternEntries.add(new EntryPointRule(pattern, name.get()));
    } else {
      throw new XmlFormatException(node.getName(), node.getLineNumber(), "Either setName or appendToName must be defined when using entry point patterns.");
    }
  }

  private void readWhitelist(XmlNode node, List<String> entryPointWhitelist) {
    String content = node.getContent();
    if (content != null) {
      try {
        // Each line is trimmed and blank lines are skipped, e.g. "\n  com.a.*\n\n" adds just
        // "com.a.*".
        for (String line : IOUtils.readLines(new StringReader(content))) {
          line = line.trim();
          if (!line.isEmpty()) {
            entryPointWhitelist.add(line);
          }
        }
      } catch (UncheckedIOException e) {
        // commons-io reports a failed read unchecked
        throw new XmlFormatException(node.getName(), node.getLineNumber(), "Error parsing whitelist content");
      }
    }
  }

  private Optional<EntryPointName> parseEntryPointName(XmlNode node) {
    // Both attributes are checked before either is chosen, so a bad appendToName adds warnings
    // even when setName is valid.
    String setName = checkTemplate(node, "setName", (String) node.getAttribute("setName"));
    String appendToName = checkTemplate(node, "appendToName", (String) node.getAttribute("appendToName"));

    if (setName != null) {
      setNameCount++;
      // setName takes precedence, is stripped on both sides and gets flag true. appendToName loses
      // only trailing whitespace and gets false, so its leading spaces stay part of the appended
      // text.
      return Optional.of(new EntryPointName(StringUtils.strip(setName), true));
    } else if (appendToName != null) {
      appendToNameCount++;
      return Optional.of(new EntryPointName(StringUtils.stripEnd(appendToName, null), false));
    }
    return Optional.absent();
  }

  private String checkTemplate(XmlNode node, String attributeName, String name) throws XmlFormatException {
    requireNonEmpty(node, attributeName, name);

    if (name != null) {
      List<String> templateErrors = NameTemplateValidator.validate(name);
      if (!templateErrors.isEmpty()) {
        for (String error : templateErrors) {
          errors.add("Error in name template in attribute '" + attributeName + "' of '" + node.getName() + "' in profiling-config.xml: " + error);
        }
        // Returning null makes the caller treat the attribute as absent.
        return null;
      }
    }
    return name;
  }

  private void requireNonEmpty(XmlNode node, String attributeName, String attributeValue) throws XmlFormatException {
    // Null means the attribute is missing, which passes; a whitespace-only value such as "  "
    // throws.
    if (attributeValue != null && StringUtils.isEmpty(StringUtils.strip(attributeValue)))
      throw new XmlFormatException(node.getName(), node.getLineNumber(), "If the " + attributeName + " attribute is defined, it must be non-empty.");
  }
}
