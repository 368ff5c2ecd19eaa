/*
 * Describes a custom entry-point event by the ClassMethod it targets; the public constructor fixes
 * the type to custom.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.ClassMethod;

public class CustomEndpointDescription extends EventDescription {
    public final ClassMethod endpoint;

    /**
     * On the reflection path the type and endpoint both start out null.
     */
    private CustomEndpointDescription() {
        super(null);

        this.endpoint = null;
    }

    public CustomEndpointDescription(ClassMethod endpoint) {
        super(EventType.custom);

        this.endpoint = endpoint;
    }
}
