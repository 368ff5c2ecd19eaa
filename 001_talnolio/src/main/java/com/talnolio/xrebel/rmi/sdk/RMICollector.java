/*
 * Records RMI activity by asking IOQueryBuilder for a query and adding it to IOManager. Both
 * register methods first check that the manager is active. When it is not, no query is built, no
 * stack snapshot is taken, and the call returns without effect. Timing and any caught exception
 * are passed through unchanged.
 */
package com.talnolio.xrebel.rmi.sdk;

import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;

import java.lang.reflect.Method;

@Singleton
public class RMICollector {

	private final IOManager underlying;
	private final IOQueryBuilder queryBuilder;

	@Inject
	public RMICollector(IOManager underlying, IOQueryBuilder queryBuilder) {
		this.underlying = underlying;
		this.queryBuilder = queryBuilder;
	}

	public void registerRemoteObjectInvocation(Object remote, Method method, Object[] args, Object result, TimeMeasurement timeMeasurement, Exception excCaught) {
		if(underlying.isActive()) {
		  IOQuery query = queryBuilder.toIOQuery(remote, method, args, result, timeMeasurement, excCaught);
			underlying.add(query);
		}
	}
	
	public void registerRemoteObjectLookup(String url, Object registry, Object result, TimeMeasurement timeMeasurement, Exception excCaught) {
		if(underlying.isActive()) {
	    IOQuery query = queryBuilder.createRMILookup(url, registry, result, timeMeasurement, excCaught);
			underlying.add(query);
		}
	}

}
