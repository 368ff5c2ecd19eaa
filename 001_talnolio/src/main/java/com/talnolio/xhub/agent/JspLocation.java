/*
 * Describes a generated JSP or tag class as a source position (layout, directory, file name,
 * optional tag name) plus optional ordered attributes, and converts it into the protocol's
 * JspStackInfo.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.JspPathResolver.JspLayout;
import com.talnolio.xrebel.sdk.protocol.JspStackInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class JspLocation {

  public final JspLayout layout;

  public final String packageName;

  public final String className;

  public final String tagName;
  
  /**
   * Created on the first putAttribute, so getAttributes returns null until then; LinkedHashMap
   * keeps insertion order, and a repeated name replaces the earlier value.
   */
  private volatile Map<String, String> attributes = null;

  public JspLocation(JspLayout layout, String packageName, String className, String tagName) {
    super();
    this.layout = layout;
    this.packageName = packageName;
    this.className = className;
    this.tagName = tagName;
  }


  public void putAttribute(String name, String value) {
    if (attributes == null) {
      attributes = new LinkedHashMap<String, String>();
    }
    attributes.put(name, value);
  }


  public Map<String, String> getAttributes() {
    return attributes;
  }

  /**
   * The attribute map is passed on as is, and may be null.
   */
  public JspStackInfo toStackInfo() {
    return new JspStackInfo(className, packageName, tagName, getAttributes());
  }
}
