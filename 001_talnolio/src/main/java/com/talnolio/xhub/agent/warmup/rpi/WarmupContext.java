/*
 * Times start/stop pairs on the current request with an InvocationTimer kept in the request
 * context's metadata. start creates the timer on first use and enters it, passing a timestamp only
 * when the timer is not already active. stop exits it, passing a timestamp only when isSingleEntry
 * holds; other calls pass 0. Both calls do nothing when the primary context is not a
 * RequestContext, and stop also does nothing if no timer was ever stored. Timestamps come from the
 * current trace context when it is a TimeProvider giving a positive time, otherwise from
 * System.nanoTime.
 */
package com.talnolio.xhub.agent.warmup.rpi;

import com.talnolio.xhub.agent.InvocationTimer;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.time.TimeProvider;

public class WarmupContext {
	public static void start() {
        RequestContext requestContext = getRequestContext();
        if (requestContext != null) {
        	InvocationTimer invocationTimer = requestContext.getMetadata(InvocationTimer.class);
        	
        	if (invocationTimer == null) {
        		invocationTimer = new InvocationTimer();
        		requestContext.putMetadata(InvocationTimer.class, invocationTimer);
        	}
        	
        	// Locking the timer makes the isActive check and the enter one step with respect to
        	// stop, which locks the same object.
        	synchronized (invocationTimer) {
        		invocationTimer.enter(invocationTimer.isActive() ? 0 : getTime());
        	}
        }
    }

	public static void stop() {
        RequestContext requestContext = getRequestContext();
        if (requestContext != null) {
        	InvocationTimer invocationTimer = requestContext.getMetadata(InvocationTimer.class);
        	
        	if (invocationTimer != null) {
        		synchronized (invocationTimer) {
        			invocationTimer.exit(invocationTimer.isSingleEntry() ? getTime() : 0);
				}
        	}
        }
    }

    /**
     * Returns null for any context that is not a RequestContext, including null.
     */
    public static InvocationTimer getWarmupMetadata(CollectorContext requestContext) {
        if (requestContext instanceof RequestContext) {
            return ((RequestContext) requestContext).getMetadata(InvocationTimer.class);
        }

        return null;
    }
    
    private static long getTime() {
    	long time = 0;

        CollectorContext traceContext = CurrentSinks.get(ContextType.TRACE);
        if (traceContext instanceof TimeProvider) {
        	time = ((TimeProvider)traceContext).getTime();
        }
        
        return time > 0 ? time : System.nanoTime();
	}
    	
    private static RequestContext getRequestContext() {
        RequestContext primaryContext = CurrentSinks.getPrimaryContext();
        if (primaryContext instanceof RequestContext) {
            return (RequestContext) primaryContext;
        }
        return null;
    }
}
