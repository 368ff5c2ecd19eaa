/*
 * Pairs a trace node with a timestamp. EMPTY has a null node and a zero timestamp, so hasNode()
 * returns false for it and for any other snapshot whose node is null.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.xrprotocol.stack.TraceNode;

public class TraceSnapshot {
    public static final TraceSnapshot EMPTY = new TraceSnapshot(null, 0);

    public final TraceNode node;
    public final long timestamp;

    public TraceSnapshot(TraceNode node, long timestamp) {
        this.node = node;
        this.timestamp = timestamp;
    }

    public boolean hasNode() {
        return node != null;
    }
}
