/*
 * Data holder for one frame of a call stack tree, with location, cumulative and own time, hidden
 * flag, linked IO query ids and async connection points. parent, methodId and type are transient,
 * so default Java serialization skips them. traces is not set by the constructor and starts null.
 * toString shows class, method and cumulative time with two decimals, so 1.5 prints as "1.50" in
 * the default locale format.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.sdk.protocol.JspStackInfo;

import java.util.List;
import java.util.UUID;

/**
 * Node of a call stack tree.
 */
public class StackNode {

  public transient StackNode parent;

  public final transient long methodId;

  public final String packageName;
  public final String className;
  public final String methodName;
  public final String sourceFileName;
  public final int lineNumber;

  public final double cumulativeTime;
  public final double ownTime;
  
  public boolean hidden;

  public final JspStackInfo jsp;

  public List<UUID> ioQueries;

  public transient MethodOfInterestType type;
  
  public final List<UUID> asyncConnectionPoints;
  public List<StackNode> traces;

  public StackNode(long methodId, String packageName, String className, String methodName, 
      String sourceFileName, int lineNumber, double cumulativeTime, double ownTime, boolean hidden, 
      List<UUID> ioQueries, MethodOfInterestType type, JspStackInfo jsp, List<UUID> asyncConnectionPoints) {
    this.methodId = methodId;
    this.packageName = packageName;
    this.className = className;
    this.methodName = methodName;
    this.sourceFileName = sourceFileName;
    this.lineNumber = lineNumber;
    this.cumulativeTime = cumulativeTime;
    this.ownTime = ownTime;
    this.hidden = hidden;
    this.ioQueries = ioQueries;
    this.type = type;
    this.jsp = jsp;
    this.asyncConnectionPoints = asyncConnectionPoints;
  }

  @Override
  public String toString() {
    return "" + className + "." + methodName + "(" + String.format("%.2f", cumulativeTime) + ")";
  }
}
