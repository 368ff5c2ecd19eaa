/*
 * Lazily builds one shared scheduled thread pool sized by the configured executor thread count,
 * and hands it out both directly and through the raw Guava Supplier interface. Its threads are
 * daemons whose names start with "xrebel-", which isXRebelThread checks on the current thread.
 */
package com.talnolio.xrebel;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.JavaVersion;
import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.SystemUtils;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

@Singleton
public class XRebelExecutorService implements Supplier {

	private final int threadCount;
	
	private ScheduledExecutorService executor;
	
    @Inject
    public XRebelExecutorService(RebelConfiguration configuration) {
        this.threadCount = configuration.executorThreadCount;
    }
	
    /**
     * Synchronized so that concurrent first callers create exactly one pool.
     */
    public synchronized ScheduledExecutorService getExecutor() {
    	if (executor == null) {
    		executor = Executors.newScheduledThreadPool(threadCount, new ThreadFactory() {
				
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r);
					// The "xrebel-" prefix is what isXRebelThread tests for.
					thread.setName("xrebel-" + thread.getName());
					// Daemon threads do not keep the JVM alive at shutdown.
					thread.setDaemon(true);
					return thread;
				}
			});

			// Called reflectively so cancelled tasks are removed from the queue right away; any
			// reflective failure is ignored and the pool works without this policy.
			if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_1_7)) {
				try {
					executor.getClass()
							.getDeclaredMethod("setRemoveOnCancelPolicy", boolean.class)
							.invoke(executor, true);
				} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
				}
			}

			// Start all worker threads up front.
			for (int i = 0 ; i < threadCount ; i++) {
				executor.execute(new Runnable() {
					
					@Override
					public void run() {						
					}
				});
			}
    	}    	
    	return executor;
    }
    
    /** Checks whether the current thread is an XRebel thread. */
    public static boolean isXRebelThread() {
    	return Thread.currentThread().getName().startsWith("xrebel-");
    }

	@Override
	public Object get() {
		return getExecutor();
	}

}
