package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

/**
 * One named value of an event: a header, a parameter or a property.
 */
public class NameValuePair {
	public final String name;
	public final String value;

	@SuppressWarnings("unused")
	private NameValuePair() {
		this.name = null;
		this.value = null;
	}

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
