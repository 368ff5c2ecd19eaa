/*
 * A class and method plus the interface name, serialized under "interface" since interface is a
 * Java keyword.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.stack;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.annotation.JsonProperty;

public class EndpointMethod extends ClassMethod {
	@JsonProperty("interface")
	public final String iface;

	@SuppressWarnings("unused")
	private EndpointMethod() {
		super();
		this.iface = null;
	}

	public EndpointMethod(String clazz, String method, String iface) {
		super(clazz, method);
		this.iface = iface;
	}
}
