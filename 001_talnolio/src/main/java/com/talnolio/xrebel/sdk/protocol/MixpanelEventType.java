package com.talnolio.xrebel.sdk.protocol;

/**
 * What a tracking event does: record an event, or set properties of the tracked user.
 */
public enum MixpanelEventType {
    TRACK, SET
}
