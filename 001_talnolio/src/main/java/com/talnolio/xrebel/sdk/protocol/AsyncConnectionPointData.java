/*
 * Immutable record of one point where work is forked off or joined: the kind of point, a context
 * id and the name of the task's class, all held in public final fields.
 */
package com.talnolio.xrebel.sdk.protocol;

@SuppressWarnings("unused")
public class AsyncConnectionPointData {

    public static enum AsyncType {
        fork, join;
    }

    public final AsyncType type;
    public final String contextId;
    public final String taskClassName;

    /**
     * Leaves all three fields null.
     */
    public AsyncConnectionPointData() {
        this.type = null;
        this.contextId = null;
        this.taskClassName = null;
    }

    public AsyncConnectionPointData(AsyncType type, String contextId, String taskClassName) {
        this.type = type;
        this.contextId = contextId;
        this.taskClassName = taskClassName;
    }
}
