/*
 * Keeps, per thread, at most one statement spy and one result-set spy, so JDBC wrappers can tell
 * whether the current thread already has a statement or result set being tracked. Registration
 * only fills an empty slot, and clearing must run on the thread that registered, since a
 * ThreadLocal slot is not visible to other threads.
 */
package com.talnolio.xrebel.sql.helper;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sql.analyzer.AbstractStatementSpy;

public abstract class StatementRegistry {
	private static final Logger logger = LoggerFactory.getLogger("JDBC");

	/**
	 * Typed as XRInvocationHandler, so an AbstractStatementSpy must be one for registerStatement
	 * to store it here.
	 */
	private static final ThreadLocal<XRInvocationHandler> statementSpy = new ThreadLocal<>();
	private static final ThreadLocal<XRInvocationHandler> resultSetSpy = new ThreadLocal<>();

	public static boolean isStatementSet() {
		XRInvocationHandler xrInvocationHandler = statementSpy.get();
		if (xrInvocationHandler == null) {
			logger.trace("isStatementSet: false");
			return false;
		} else {
			logger.trace("isStatementSet: true");
			return true;
		}
	}

	/**
	 * onRegister runs before the slot is set; if a spy is already held, the new one is not called,
	 * an error is logged and null is returned, so callers can tell a nested statement from the
	 * outer one.
	 */
	public static AbstractStatementSpy registerStatement(AbstractStatementSpy th) {
		if (statementSpy.get() == null)
		{
			logger.trace("registerStatement registered: {}", th);
			th.onRegister();
			statementSpy.set(th);
			return th;
		}

		logger.error("registerStatement not registered: {}", th);

		return null;

	}

	/**
	 * Only the spy currently held, compared with equals, is cleared; a null or different spy
	 * leaves the slot alone and skips onClear.
	 */
	public static void clearStatement(AbstractStatementSpy clearable) {
		if (clearable != null && clearable.equals(statementSpy.get())) {
			logger.trace("clearStatement: removed");
			AbstractStatementSpy abstractStatementSpy = clearable;
			abstractStatementSpy.onClear();
			statementSpy.remove();
		} else {
			logger.trace("clearStatement: not removed");
		}
	}

	public static void clearResultSet(boolean wasResultSetCleared) {
		logger.trace("clearResultSet {}", wasResultSetCleared);
		if (wasResultSetCleared) {
			resultSetSpy.remove();
		}
	}

	public static boolean registerResultSet(XRInvocationHandler xrInvocationHandler) {
		if (resultSetSpy.get() == null) {
			logger.trace("registerResultSet=true");
			resultSetSpy.set(xrInvocationHandler);
			return true;
		} else {
			logger.trace("registerResultSet=false");
			return false;
		}
	}

	public static XRInvocationHandler getStatementSpy() {
		if (logger.isTraceEnabled())
			logger.trace("getStatementSpy {}", statementSpy.get());
		return statementSpy.get();
	}

	public static XRInvocationHandler getResultSetSpy() {
		if (logger.isTraceEnabled())
			logger.trace("getResultSetSpy {}", resultSetSpy.get());
		return resultSetSpy.get();
	}
}
