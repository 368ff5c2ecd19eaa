/*
 * Builds RmiIOQuery records for RMI registry lookups and remote method invocations. Both public
 * factories wrap the registry or remote object in a ReflectionHelper. From it they take an
 * endpoint description via getEndpointDesc and the result of its remoteToString method. They add
 * the collector's current stack snapshot and any exception raised. Arguments and results are
 * turned into short strings through repr and toRepr.
 */
package com.talnolio.xrebel.rmi.sdk;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.flatogs.ImmutableObjectRepr;
import com.talnolio.xrebel.sdk.flatogs.ObjectRepr;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.RmiIOQuery;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.util.ReflectionHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@Singleton
public class IOQueryBuilder {

	private final IOCollector collector;

	@Inject
	public IOQueryBuilder(IOCollector collector) {
		this.collector = collector;
	}
	
	/**
	 * The lookup result is described by the names of the interfaces its class directly implements,
	 * minus java.rmi.Remote. A stub implementing Remote and Hello gives ["Hello"]. A null result
	 * leaves the list null.
	 */
	public IOQuery createRMILookup(String url, Object registry, Object result, TimeMeasurement timeMeasurement, Exception excOnLookup) {
		ReflectionHelper helper = new ReflectionHelper(registry);
		List<String> reprs = null;
		if(result != null) {
			Class<?>[] ifaces = result.getClass().getInterfaces();
			if(ifaces != null) {
				reprs = new ArrayList<String>(ifaces.length);
				for(Class<?> iface : ifaces) {
					String ifaceName = iface.getName();
					if(!"java.rmi.Remote".equals(ifaceName)) {
						reprs.add(ifaceName);
					}
				}
			}
		}
	  RmiIOQuery.RemoteObjectLookup lookup = new RmiIOQuery.RemoteObjectLookup(url, reprs);
	  return new RmiIOQuery(
        timeMeasurement, 
        getEndpointDesc(helper),
        (String) helper.call("remoteToString"),
        lookup,
        collector.stackProvider().getStackSnapshot(),
        excOnLookup);
	}

	/**
	 * Each argument becomes one string through repr. Null or empty args give a null list rather
	 * than an empty one. A void method records a null result instead of the string "null".
	 */
	public IOQuery toIOQuery(Object remote, Method method, Object[] args, Object result, TimeMeasurement timeMeasurement, Exception excOnInvocation) {
		ReflectionHelper helper = new ReflectionHelper(remote);
		List<String> reprs = null;
		if (args != null && args.length > 0) {
			reprs = new ArrayList<String>(args.length);
			for (Object arg : args) {
				reprs.add(repr(arg));
			}
		}
		
		RmiIOQuery.RemoteObjectInvocation invocation = new RmiIOQuery.RemoteObjectInvocation(
				method.getDeclaringClass().getName(), 
				method.getName(), 
				reprs, 
				method.getReturnType() == void.class ? null : repr(result));
		return new RmiIOQuery(
        timeMeasurement, 
        getEndpointDesc(helper),
        (String) helper.call("remoteToString"),
        invocation,
        collector.stackProvider().getStackSnapshot(),
        excOnInvocation);
	}

	/**
	 * Only for references extending sun.rmi.server.UnicastRef, it reads the private field "ref"
	 * and calls getChannel, getEndpoint, then toString on it. Any exception in that chain, or any
	 * other reference type, yields null.
	 */
	private String getEndpointDesc(ReflectionHelper ref) {
		if (ref.extendsClass("sun.rmi.server.UnicastRef")) {
			try {
				return (String) ReflectionHelper.callChain(ref.getPrivateField("ref"), "getChannel/getEndpoint/toString");
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * A null input maps to the text "null". Values ImmutableObjectRepr can represent use its short
	 * string. Anything else uses toString of its representation, so the string abc becomes "abc"
	 * with quotes.
	 */
	public String repr(Object o) {
		Object flatRepr = toRepr(o);
		if(flatRepr == ObjectRepr.NULL) {
			return "null";
		} else if (flatRepr instanceof ImmutableObjectRepr) {
			return ((ImmutableObjectRepr) flatRepr).toShortString();
		} else {
			return flatRepr.toString();
		}
	}	

	private Object toRepr(Object o) {
		if (o == null) {
			return ObjectRepr.NULL;
		}
		if (o instanceof String) {
			// Strings and Characters are quoted before the ImmutableObjectRepr check, so 'x' and
			// "x" stay distinguishable in the output.
			return "\"" + o + "\"";
		}
		if (o instanceof Character) {
			return "'" + o + "'";
		}
    if (ImmutableObjectRepr.canRepr(o.getClass())) {
      return ImmutableObjectRepr.of(o);
    }
		return ObjectRepr.of(o);
	}

}
