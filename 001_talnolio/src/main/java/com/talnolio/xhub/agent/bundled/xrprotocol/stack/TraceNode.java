/*
 * Node of a timed call tree: a stack frame with child nodes in traces, cumulative and own time,
 * fork/join points, a hidden flag, optional JSP detail and the ids of events linked to the node.
 * Each child is itself a TraceNode, so the whole tree nests through traces.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.stack;

import java.util.List;
import java.util.UUID;

public class TraceNode extends StackFrame {
	public final List<TraceNode> traces;
	public final double cumulativeTime;
	public final double ownTime;
	public final List<AsyncPoint> asyncPoints;

	public final boolean hidden;

	public final JspFrameDescription jsp;

	public final List<UUID> eventIds;

	@SuppressWarnings("unused")
	private TraceNode() {
		// Goes through the four-argument StackFrame constructor, so line is null here, not 0 as in
		// StackFrame's own private constructor.
		super(null, null, null, null);
		this.cumulativeTime = 0;
		this.ownTime = 0;
		this.hidden = false;
		this.jsp = null;
		this.eventIds = null;
		this.traces = null;
		this.asyncPoints = null;
	}

	/**
	 * Arguments run in a different order from the field declarations: times and flags first, then
	 * jsp and eventIds, with traces and asyncPoints last.
	 */
	public TraceNode(String clazz, String method, String file, Integer line, double cumulativeTime, double ownTime, boolean hidden, JspFrameDescription jsp, List<UUID> eventIds, List<TraceNode> traces, List<AsyncPoint> asyncPoints) {
		super(clazz, method, file, line);
		this.cumulativeTime = cumulativeTime;
		this.ownTime = ownTime;
		this.hidden = hidden;
		this.jsp = jsp;
		this.eventIds = eventIds;
		this.traces = traces;
		this.asyncPoints = asyncPoints;
	}
}
