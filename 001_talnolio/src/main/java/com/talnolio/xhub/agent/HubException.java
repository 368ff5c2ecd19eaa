/*
 * Checked exception type that adds no fields or constructors of its own.
 */
package com.talnolio.xhub.agent;

public class HubException extends Exception {
}
