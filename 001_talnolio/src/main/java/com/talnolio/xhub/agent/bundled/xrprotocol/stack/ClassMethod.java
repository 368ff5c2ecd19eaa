/*
 * Class name and method name pair, the base shape reused by frames, endpoints and consumers.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.stack;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonProperty;

public class ClassMethod {
	@JsonProperty("class")
	public final String clazz;
	public final String method;

	/**
	 * Protected so subclasses' private no-arg constructors can leave both fields null.
	 */
	protected ClassMethod() {
		clazz = null;
		method = null;
	}

	public ClassMethod(String clazz, String method) {
		this.clazz = clazz;
		this.method = method;
	}
}
