/*
 * Rewrites a Jedis class with Javassist so each command send, flush and reply read is timed with a
 * Stopwatch and reported to RedisCollector, with any exception reported first and then passed to
 * Rethrower. Call sites are replaced inside both sendCommand overloads, flush, getAll(int) and the
 * reply getters. All of these must exist or process fails with NotFoundException, except three
 * optional getters that are skipped when absent.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.redis.sdk.RedisCollector;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;

public class RedisCommandProcessor extends JavassistClassBytecodeProcessor {

	@Override
	public void process(final ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
		pool.importPackage(Stopwatch.class.getPackage().getName());
		CtClass protocolCommand;
		// If ProtocolCommand is absent, the nested Protocol$Command is used as the parameter type
		// of both sendCommand lookups; if that is absent too, the exception leaves process.
		try {
			protocolCommand = pool.get("redis.clients.jedis.ProtocolCommand");
		} catch (NotFoundException e) {
			protocolCommand = pool.get("redis.clients.jedis.Protocol$Command");
		}

		// This overload passes the variable args to the collector, and every sendCommand and
		// connect call in it is replaced, whatever class declares it.
		cc.getDeclaredMethod("sendCommand", new CtClass[] { protocolCommand, pool.get(byte[][].class.getName()) }).instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				String methodName = m.getMethodName();
				if (methodName.equals("sendCommand")) {
					m.replace(buildSendCommandCode("args"));
				} else if (methodName.equals("connect")) {
					m.replace(buildConnectCode("args"));
				}
			}
		});

		// Here args is the literal null, and only sendCommand calls on Protocol are wrapped, so
		// other sendCommand calls in this body stay untouched.
		cc.getDeclaredMethod("sendCommand", new CtClass[] { protocolCommand }).instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				String methodName = m.getMethodName();
				if (m.getClassName().equals("redis.clients.jedis.Protocol") && methodName.equals("sendCommand")) {
					m.replace(buildSendCommandCode("null"));
				} else if (methodName.equals("connect")) {
					m.replace(buildConnectCode("null"));
				}
			}
		});

		cc.getDeclaredMethod("flush").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				String methodName = m.getMethodName();
				if (methodName.equals("flush")) {
					// The flush is registered once: with e if the call throws, otherwise after it
					// with null.
					m.replace("{" + "  Stopwatch __xr__stopwatch = new Stopwatch();"
						+ "   try {" + "    $proceed($$);"
						+ "   } catch (Exception e) {" + "    e.getStackTrace();"
						+ "    " + inject(RedisCollector.class) + ".registerFlush(this, __xr__stopwatch.stop(), e);"
						+ "     " + Rethrower.class.getName() + ".rethrow(e);"
						+ "  }" + "  " + inject(RedisCollector.class) + ".registerFlush(this, __xr__stopwatch.stop(), null);" + " }");
				}
			}
		});

		// getAll goes through the two-pass instrumentRead instead of ReadCallEditor.
		CtMethod m1 = cc.getDeclaredMethod("getAll", new CtClass[] { pool.get(int.class.getName()) });
		instrumentRead(m1);

		for (String readMethod : new String[] { "getBinaryBulkReply", "getBinaryMultiBulkReply", "getIntegerReply", "getObjectMultiBulkReply", "getOne", "getStatusCodeReply" }) {
			instrumentMethod(cc, readMethod);
		}
		
		// These methods are not present in every Jedis version, so missing ones are skipped.
		for (String readMethod: new String[]{"readProtocolWithCheckingBroken", "getRawObjectMultiBulkReply", "getIntegerMultiBulkReply"}) {
			try {
				instrumentMethod(cc, readMethod);
			} catch (NotFoundException ignore) {
			}
		}
	}

	private void instrumentMethod(CtClass cc, String methodName) throws CannotCompileException, NotFoundException {
		CtMethod m1 = cc.getDeclaredMethod(methodName);
		m1.instrument(new ReadCallEditor());
	}
	
	/**
	 * Source for one replaced send: $proceed($$) makes the original call and $_ takes its result.
	 * The text cmd.toString() and the args string are compiled in the enclosing sendCommand's
	 * scope, and the call is registered once, with e on failure or null on success.
	 */
	private String buildSendCommandCode(String args) {
		return "{" + "   Stopwatch __xr__stopwatch = new Stopwatch();" + "   Object __xr__om = null;"
		+ "   try {" + "    __xr__om = $proceed($$);" + "  }" + "catch (Exception e) {" + "  e.getStackTrace();"
		+ "  " + inject(RedisCollector.class) + ".registerSend(this, cmd.toString(), __xr__stopwatch.stop(), e, " + args + " );"
		+ "   " + Rethrower.class.getName() + ".rethrow(e);"
		+ "}" + inject(RedisCollector.class) + ".registerSend(this, cmd.toString(), __xr__stopwatch.stop(), null, " + args + " );"
		+ " " + "  $_ = __xr__om;"
		+ " }";
	}

	/**
	 * A failed connect is reported through registerSend with a Stopwatch stopped at once; a
	 * successful connect registers nothing.
	 */
	private String buildConnectCode(String args) {
		return "try {" + "  $proceed($$);" + "} catch (Exception e) {" + "  e.getStackTrace();"
		+ "  " + inject(RedisCollector.class) + ".registerSend(this, cmd.toString(), new Stopwatch().stop(), e, " + args + " );"
		+ "   " + Rethrower.class.getName() + ".rethrow(e);"
		+ "}";
	}

	/**
	 * The first pass registers each read on success only and notes whether any was seen; only then
	 * are add calls wrapped, so an exception from add is registered as a failed read with a null
	 * result.
	 */
	private void instrumentRead(CtMethod m1) throws CannotCompileException {
		ReadCaptureEditor editor1 = new ReadCaptureEditor();
		m1.instrument(editor1);
		if (editor1.readFound) {
			m1.instrument(new ExprEditor() {
				@Override
				public void edit(MethodCall m) throws CannotCompileException {
					String methodName = m.getMethodName();
					if (methodName.equals("add")) {
						m.replace("try {" + "  $_ = $proceed($$);"
							+ "} catch (Exception e) {" + "  e.getStackTrace();"
							+ "  " + inject(RedisCollector.class) + ".registerRead(this, null, new Stopwatch().stop(), e);" + "   "
							+ Rethrower.class.getName() + ".rethrow(e);"
							+ "}");
					}
				}
			});
		}
	}

	/**
	 * Wraps each read call so it is timed and registered once, with its result on success or with
	 * a null result and the exception on failure.
	 */
	private static class ReadCallEditor extends ExprEditor {
		@Override
		public void edit(MethodCall m) throws CannotCompileException {
			String methodName = m.getMethodName();
			if (methodName.equals("read")) {
				m.replace("{" + "   Stopwatch __xr__stopwatch = new Stopwatch();"
					+ "   Object __xr__om = null;"
					+ "   try {" + "    __xr__om = $proceed($$);" + "  }"
					+ "catch (Exception e) {" + "  e.getStackTrace();"
					+ "  " + inject(RedisCollector.class) + ".registerRead(this, null, __xr__stopwatch.stop(), e);"
					+ "   " + Rethrower.class.getName() + ".rethrow(e);" + "}"
					+ "" + inject(RedisCollector.class) + ".registerRead(this, __xr__om, __xr__stopwatch.stop(), null);"
					+ " " + "  $_ = __xr__om;"
					+ " }");
			}
		}
	}

	private static class ReadCaptureEditor extends ExprEditor {
		/**
		 * Set by edit once a read call is replaced; instrumentRead checks it after the pass.
		 */
		public boolean readFound = false;

		@Override
		public void edit(MethodCall m) throws CannotCompileException {
			String methodName = m.getMethodName();
			if (methodName.equals("read")) {
				// There is no try block here, so an exception from read propagates unregistered.
				m.replace("{" + "Stopwatch __xr__stopwatch = new Stopwatch();"
					+ "Object __xr__om = $proceed($$);"
					+ "" + inject(RedisCollector.class) + ".registerRead(this, __xr__om, __xr__stopwatch.stop(), null);"
					+ " " + "  $_ = __xr__om;"
					+ " }");
				readFound = true;
			}
		}
	}

}
