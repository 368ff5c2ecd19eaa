/*
 * Boot-time module that registers the bytecode instrumentors behind async tracing. It puts a
 * join-point instrumentor on Thread, one future transformer on FutureTask and Future, and
 * fork-point instrumentors on Runnable run, Callable call and, when asyncCompletionHandlerEnabled
 * is set, on CompletionHandler completed and failed. Each fork-point instrumentor is built around
 * a MethodMatcher that picks which methods of the named types it rewrites.
 */
package com.talnolio.xrebel.async;

import com.talnolio.xhub.agent.AsyncForkPointInstrumenter;
import com.talnolio.xhub.agent.AsyncFutureTransformer;
import com.talnolio.xhub.agent.JoinPointInstrumenter;
import com.talnolio.xhub.agent.MethodMatcher;
import com.talnolio.xhub.agent.MethodMatcher.MethodMatchers;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@Singleton
public class AsyncCoreModule implements OrderedCoreModule {
	
	private final RebelConfiguration configuration;	

    @Inject
    public AsyncCoreModule (RebelConfiguration configuration) {
		this.configuration = configuration;
	}
	
	@Override
	public void initialize(BoottimeServices services) {
        services.addInstrumentationForClass(Thread.class, new JoinPointInstrumenter());
        
        AsyncFutureTransformer futureTransformer = new AsyncFutureTransformer();
        // The same transformer instance serves both the concrete FutureTask and the Future
        // interface name.
        services.addInstrumentationForClass(FutureTask.class, futureTransformer);
        services.addInstrumentationForNames(futureTransformer, "java.util.concurrent.Future");

        // Name plus descriptor ()V, so only the no-argument void run is matched.
        MethodMatcher runnable = MethodMatchers.exactMatcher("run", "()V");
        AsyncForkPointInstrumenter runnableInstrumenter = new AsyncForkPointInstrumenter(runnable);
        services.addInstrumentationForNames(runnableInstrumenter, Runnable.class.getName());
        // Thread also gets the Runnable instrumentor, since Thread declares its own run.
        services.addInstrumentationForName(Thread.class.getName(), runnableInstrumenter);

        // Matching only the "call()" prefix leaves the return type open, since Callable's call
        // returns a generic value.
        MethodMatcher callable = MethodMatchers.prefixMatcher("call()");
        services.addInstrumentationForNames(new AsyncForkPointInstrumenter(callable), Callable.class.getName());
        
        if (configuration.asyncCompletionHandlerEnabled) {
            // Either prefix matches, so both the success and failure callbacks are treated as fork
            // points.
            MethodMatcher asyncCallbacks = MethodMatchers.anyOf(
                    MethodMatchers.prefixMatcher("completed("),
                    MethodMatchers.prefixMatcher("failed(")
            );
            services.addInstrumentationForNames(new AsyncForkPointInstrumenter(asyncCallbacks), "java.nio.channels.CompletionHandler");
        }
	}

	@Override
	public int getOrder() {
		return 0;
	}

}
