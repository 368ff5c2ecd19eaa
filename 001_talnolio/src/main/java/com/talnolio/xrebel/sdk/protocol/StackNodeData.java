package com.talnolio.xrebel.sdk.protocol;

import java.util.List;
import java.util.UUID;

public class StackNodeData {

    public static enum StackNodeKind {
        JSP;
    }

    public final String packageName;
    public final String className;
    public final String methodName;

    public final String sourceFileName;
    public final Integer lineNumber;

    public final double cumulativeTime; // millisec (3dp), non-negative
    public final double ownTime; // millisec (3dp), range 0 inclusive - cumulativeTime inclusive

    // we opt to show all children nodes and let the UI figure out if they should be hidden
    public final boolean hidden;

    /**
     * Is this a special entity, like jsp tag or server method
     */
    public final StackNodeKind kind;

    /**
     * A group of attributes related to StackNodeKind
     */
    public final JspStackInfo jsp;

    // Contains IoEvent reference ids (for internal tracking, selected upon requesting the requests details)
    public final List<UUID> ioEventIds;

    /**
     * Not final, so children can be replaced after construction.
     */
    public List<StackNodeData> traces; // children data nodes, flattened list of traces if it's a thread chain
    public final List<AsyncConnectionPointData> asyncConnectionPoints; // if empty or null, then non-thread chain node

    /**
     * Neither constructor sets this, so it starts null.
     */
    public Boolean collapsed; // empty if not limited from many similar calls

    public StackNodeData() {
        this.packageName = null;
        this.className = null;
        this.methodName = null;
        this.sourceFileName = null;
        // Default line is 0, not null, although the field is a nullable Integer.
        this.lineNumber = 0;
        this.cumulativeTime = 0;
        this.ownTime = 0;
        this.hidden = false;
        this.kind = null;
        this.jsp = null;
        this.ioEventIds = null;
        this.traces = null;
        this.asyncConnectionPoints = null;
    }

    /**
     * lineNumber is a primitive int, so this constructor never yields a null line.
     */
    public StackNodeData(String packageName, String className, String methodName, String sourceFileName, int lineNumber, double cumulativeTime, double ownTime,
            boolean hidden, JspStackInfo jspStackInfo, List<UUID> ioEventIds, List<StackNodeData> traces, List<AsyncConnectionPointData> asyncConnectionPoints) {
        this.packageName = packageName;
        this.className = className;
        this.methodName = methodName;
        this.sourceFileName = sourceFileName;
        this.lineNumber = lineNumber;
        this.cumulativeTime = cumulativeTime;
        this.ownTime = ownTime;
        this.hidden = hidden;
        // kind follows jspStackInfo: JSP when it is given, null otherwise; it cannot be set on its
        // own.
        this.kind = jspStackInfo != null ? StackNodeKind.JSP : null;
        this.jsp = jspStackInfo;

        this.ioEventIds = ioEventIds;
        this.traces = traces;
        this.asyncConnectionPoints = asyncConnectionPoints;
    }

    @Override
    public String toString() {
        return "StackNodeData [" + packageName + "." + className + "." + methodName + "]";
    }
}
