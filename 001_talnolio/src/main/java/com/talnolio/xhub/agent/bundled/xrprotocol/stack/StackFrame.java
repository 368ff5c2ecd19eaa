/*
 * A stack frame: class, method, file and a line number that may be null when unknown.
 */
package com.talnolio.xhub.agent.bundled.xrprotocol.stack;

public class StackFrame extends ClassMethod {
	public final String file;
	public final Integer line;

	@SuppressWarnings("unused")
	private StackFrame() {
		this.file = null;
		this.line = 0;
	}

	public StackFrame(String clazz, String method, String file, Integer line) {
		super(clazz, method);
		this.file = file;
		this.line = line;
	}

	public StackFrame(StackTraceElement element) {
		this(element.getClassName(), element.getMethodName(), element.getFileName(), naturalOrNull(element.getLineNumber()));
	}

	/**
	 * StackTraceElement reports a negative line number when none is known; for example -2 becomes
	 * null, 0 stays 0 and 42 stays 42.
	 */
	private static Integer naturalOrNull(int i) {
		return i > -1 ? i : null;
	}
}
