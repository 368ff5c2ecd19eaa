/*
 * RMI event tagged EventType.rmi, holding the endpoint and remote object reference plus two parts.
 * The lookup part holds a bound name and its interface names. The invocation part holds the target
 * class and method, parameters and return value. Either part may be passed as null.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.descriptions;

import com.talnolio.xhub.agent.bundled.xrprotocol.EventType;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.ClassMethod;

import java.util.List;

public class RmiDescription extends EventDescription {
	public static class RemoteObjectLookup {
		public final String name;
		public final List<String> interfaces;

		@SuppressWarnings("unused")
		private RemoteObjectLookup() {
			this.name = null;
			this.interfaces = null;
		}

		public RemoteObjectLookup(String name, List<String> interfaces) {
			this.name = name;
			this.interfaces = interfaces;
		}
	}

	public static class RemoteObjectInvocation {
		public final ClassMethod target;
		public final List<String> parameters;
		public final String returnValue;

		@SuppressWarnings("unused")
		private RemoteObjectInvocation() {
			this.target = null;
			this.parameters = null;
			this.returnValue = null;
		}

		/**
		 * Parameters and return value are held as strings, so values must already be rendered to
		 * text before this is built.
		 */
		public RemoteObjectInvocation(ClassMethod target, List<String> parameters, String returnValue) {
			this.target = target;
			this.parameters = parameters;
			this.returnValue = returnValue;
		}
	}

	public final String endpoint;
	public final String remoteObjectReference;
	public final RemoteObjectLookup lookup;
	public final RemoteObjectInvocation invocation;

	/**
	 * Unlike the other description classes here, this no-arg constructor is public, so any code
	 * can build an instance with all fields null and no event type.
	 */
	@SuppressWarnings("unused")
	public RmiDescription() {
		super(null);
		this.endpoint = null;
		this.remoteObjectReference = null;
		this.lookup = null;
		this.invocation = null;
	}

	public RmiDescription(String endpoint, String remoteObjectReference, RemoteObjectLookup lookup, RemoteObjectInvocation invocation) {
		super(EventType.rmi);
		this.endpoint = endpoint;
		this.remoteObjectReference = remoteObjectReference;
		this.lookup = lookup;
		this.invocation = invocation;
	}
}
