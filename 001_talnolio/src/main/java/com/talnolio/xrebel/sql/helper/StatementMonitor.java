/*
 * Routes enter, exit and activity checks through one static CountingMonitor shared by all callers,
 * logging each call at trace level; the private constructor keeps the class from being
 * instantiated.
 */
package com.talnolio.xrebel.sql.helper;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.util.CountingMonitor;

public final class StatementMonitor {
	private static final Logger logger = LoggerFactory.getLogger("StatementMonitor");
	private static final CountingMonitor monitor = new CountingMonitor();

	private StatementMonitor() {}

	public static void enter() {
		logger.trace("enter()");
		monitor.enter();
	}

	public static void exit() {
		logger.trace("exit()");
		monitor.exit();
	}

	public static boolean isActive() {
		logger.trace("isActive ? {}", monitor.isActive());
		return monitor.isActive();
	}
}
