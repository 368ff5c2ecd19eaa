/*
 * A MethodInfo copied from an existing one, with a JSP source location added for building JSP
 * stack info.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xhub.agent.JspLocation;
import com.talnolio.xrebel.sdk.protocol.JspStackInfo;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;

public class JspMethodInfo extends MethodInfo {

  /**
   * Being transient, this field is left out of Java serialization.
   */
  public final transient JspLocation jspSource;

  public JspMethodInfo(MethodInfo method, JspLocation jspSource) {
    super(method.methodId, method.packageName, method.className, method.methodName, method.sourceFile);
    this.jspSource = jspSource;
  }

  /**
   * Returns null when no JSP location was given.
   */
  public JspStackInfo getJspStackInfo() {
    if (jspSource != null) {
      return jspSource.toStackInfo();
    } else {
      return null;
    }
  }
}
