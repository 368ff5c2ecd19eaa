/*
 * Groups a list of request records, a list of analytics events and a bookmark string into one
 * immutable response.
 */
package com.talnolio.xrebel.sdk.protocol;

import java.util.List;

public final class UpdatesResponse {

    public final List<RequestDataWire> requests;
    public final List<MixpanelEventFrontend> events;
    public final String bookmark;

    /**
     * Private constructor leaves all three fields null.
     */
    private UpdatesResponse() {
        this.requests = null;
        this.events = null;
        this.bookmark = null;
    }

    public UpdatesResponse(List<RequestDataWire> requests, List<MixpanelEventFrontend> events, String bookmark) {
        this.requests = requests;
        this.events = events;
        this.bookmark = bookmark;
    }
}
