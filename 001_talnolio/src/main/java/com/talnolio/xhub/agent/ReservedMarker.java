/*
 * Declares an empty public class with no fields or methods.
 */
package com.talnolio.xhub.agent;

public class ReservedMarker {
}
