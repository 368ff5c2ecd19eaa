/*
 * Listener that receives a request context on start and on end.
 */
package com.talnolio.xrebel.async;

import com.talnolio.xrebel.sdk.collectors.RequestContext;

public interface AsyncContextListener {
	
	void onStart(RequestContext context);

	void onEnd(RequestContext context);

}
