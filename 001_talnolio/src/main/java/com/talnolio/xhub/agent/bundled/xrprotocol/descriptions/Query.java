/*
 * Query text as given, the same text with parameter values filled in, and a map from parameter
 * name to its value as a string.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import java.util.Map;

public class Query {
	public final String text;
	public final String textWithParameters;
	public final Map<String, String> parameters;

	@SuppressWarnings("unused")
	private Query() {
		this.text = null;
		this.textWithParameters = null;
		this.parameters = null;
	}

	public Query(String text, String textWithParameters, Map<String, String> parameters) {
		this.text = text;
		this.textWithParameters = textWithParameters;
		this.parameters = parameters;
	}
}
