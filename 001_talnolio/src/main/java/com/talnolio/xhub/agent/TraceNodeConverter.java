/*
 * Turns a StackNode call tree into a TraceNode tree by recursion, building a node's children
 * before the node itself. Class names are joined from package and class, non-positive line numbers
 * become null and JSP info is copied into a JspFrameDescription. The same map from connection
 * point id to async contexts is read, never changed, across the whole walk to turn point ids into
 * fork and join markers.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.xrprotocol.stack.AsyncPoint;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.JspFrameDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.TraceNode;
import com.talnolio.xrebel.async.AsyncContext;
import com.talnolio.xrebel.async.AsyncRequestData;
import com.talnolio.xrebel.sdk.StackNode;
import com.talnolio.xrebel.sdk.protocol.JspStackInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Turns a filtered call tree into the event's trace nodes. The async connection points of a node
 * become fork or join markers naming the async event started or joined there.
 */
public class TraceNodeConverter {

  public TraceNode toTraceNode(StackNode node, Map<UUID, List<AsyncContext>> connectionPoints) {
    // Stays null when the node has no traces, so the serializer leaves out the traces field; an
    // empty traces list gives an empty list.
    List<TraceNode> children = null;
    if (node.traces != null) {
      children = new ArrayList<TraceNode>(node.traces.size());
      for (StackNode child : node.traces) {
        children.add(toTraceNode(child, connectionPoints));
      }
    }

    // For package com.app and class Foo this gives com.app.Foo; a null or empty package leaves the
    // bare class name.
    String clazz = node.packageName == null || node.packageName.isEmpty() ? node.className : node.packageName + "." + node.className;

    return new TraceNode(
        clazz,
        node.methodName,
        node.sourceFileName,
        node.lineNumber > 0 ? node.lineNumber : null,
        node.cumulativeTime,
        node.ownTime,
        node.hidden,
        toJsp(node.jsp),
        node.ioQueries,
        children,
        toAsyncPoints(node.asyncConnectionPoints, connectionPoints));
  }

  private static JspFrameDescription toJsp(JspStackInfo jsp) {
    return jsp != null ? new JspFrameDescription(jsp.filename, jsp.folder, jsp.tagName, jsp.tagAttributes) : null;
  }

  private static List<AsyncPoint> toAsyncPoints(List<UUID> pointIds, Map<UUID, List<AsyncContext>> connectionPoints) {
    // Null rather than an empty list, in line with the serializer, which writes asyncPoints only
    // when non-empty.
    if (pointIds == null || pointIds.isEmpty()) {
      return null;
    }
    List<AsyncPoint> points = new ArrayList<AsyncPoint>();
    for (UUID pointId : pointIds) {
      List<AsyncContext> contexts = connectionPoints.get(pointId);
      // An id with no entry in the map adds no markers.
      for (AsyncContext context : contexts != null ? contexts : Collections.<AsyncContext>emptyList()) {
        AsyncRequestData data = context.getAsyncData();
        // One context adds both a fork and a join for the same id when its start and end points
        // carry that id.
        if (data.startPoint != null && pointId.equals(data.startPoint.id)) {
          points.add(new AsyncPoint(AsyncPoint.AsyncPointType.fork, data.requestId, data.startPoint.label));
        }
        if (data.endPoint != null && pointId.equals(data.endPoint.id)) {
          points.add(new AsyncPoint(AsyncPoint.AsyncPointType.join, data.requestId, data.endPoint.label));
        }
      }
    }
    return points.isEmpty() ? null : points;
  }
}
