/*
 * Describes a thrown exception by its class name, message and stack frames. cause points to
 * another ExceptionDescription, so a chain of causes nests until a null cause ends it.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonProperty;
import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.StackFrame;

public class ExceptionDescription extends EventDescription {
    /**
     * "class" is a Java keyword, so the field is named clazz and this annotation restores the JSON
     * name "class".
     */
    @JsonProperty("class")
    public final String clazz;
    public final String message;
    public final StackFrame[] stackTrace;
    public final ExceptionDescription cause;

    private ExceptionDescription() {
        super(null);
        this.clazz = null;
        this.message = null;
        this.stackTrace = null;
        this.cause = null;
    }

    public ExceptionDescription(String clazz, String message, StackFrame[] stackTrace, ExceptionDescription cause) {
        super(EventType.exception);
        this.clazz = clazz;
        this.message = message;
        this.stackTrace = stackTrace;
        this.cause = cause;
    }
}
