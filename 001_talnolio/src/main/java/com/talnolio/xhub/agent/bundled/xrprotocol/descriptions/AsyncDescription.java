/*
 * Describes an async event by whether it completed or timed out; the public constructor always
 * sets the type to async, which matches the async JSON subtype.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;

public class AsyncDescription extends EventDescription {
    public enum AsyncStatus {
        completed,
        timedOut
    }

    public final AsyncStatus status;

    /**
     * On the reflection path the type and status both start out null.
     */
    private AsyncDescription() {
        super(null);
        status = null;
    }

    public AsyncDescription(AsyncStatus status) {
        super(EventType.async);
        this.status = status;
    }
}
