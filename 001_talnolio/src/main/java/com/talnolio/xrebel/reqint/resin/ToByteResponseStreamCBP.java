/*
 * Makes ToByteResponseStream implement RebelOutputStream and lets an InjectionManager, stored via
 * __xr__setInjectionManager, rewrite output before it is written. Byte writes are intercepted at
 * the start of write(byte[], int, int): a non-null array from the manager replaces the buffer,
 * with offset 0 and length b.length, before the original body runs. Char output is intercepted at
 * the write call inside flushCharBuffer. While the field is null, both paths write the unmodified
 * data.
 */
package com.talnolio.xrebel.reqint.resin;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.expr.ExprEditor;
import com.talnolio.xhub.agent.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.RebelOutputStream;
import com.talnolio.xrebel.sdk.http.InjectionManager;

public class ToByteResponseStreamCBP extends JavassistClassBytecodeProcessor {
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws NotFoundException, CannotCompileException {
		cp.importPackage("com.talnolio.xrebel.sdk.http");
		// Lets the unqualified InjectionManager in the injected source resolve.
		cp.importPackage(InjectionManager.class.getPackage().getName());

		// Implement interface RebelOutputStream
		ctClass.addInterface(cp.get(RebelOutputStream.class.getName()));

		// Add field
		ctClass.addField(CtField.make("private InjectionManager __xr__injectionManager = null;", ctClass));

		// Create setter for field: __xr__injectionManager
		ctClass.addMethod(CtMethod.make("public void __xr__setInjectionManager(InjectionManager injection) {" +
			"  __xr__injectionManager = injection;" +
			"}", ctClass));

		// Let the injection manager replace the bytes being written
		ctClass.getDeclaredMethod("write", cp.get(new String[] { byte[].class.getName(), "int", "int" })).insertBefore("{" +
			"  if (__xr__injectionManager != null) {" +
			"    byte[] b = __xr__injectionManager.write($$);" +
			"    if (b != null) {" +
			"      $1 = b;" +
			"      $2 = 0;" +
			"      $3 = b.length;" +
			"    }" +
			"  }" +
			"}");

		// Each call named write inside flushCharBuffer is replaced. The replacement reads
		// _charBuffer, charLength and _toByte by name, so those must be in scope there.
		ctClass.getDeclaredMethod("flushCharBuffer").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if ("write".equals(m.getMethodName())) {
					// A non-null manager result is written in place of the buffer, and the extra
					// length is subtracted from the count. Example: charLength is 100, the manager
					// returns 120 chars and _toByte.write returns 120; __xr__diff is 20, so the
					// result is 100, the count of the caller's own chars. A null result writes the
					// original buffer.
					String replace =
					"  int __xr__writeLength = 0;" +
					" " +
					"  if (__xr__injectionManager != null) {" +
					"    char[] __xr__buf = __xr__injectionManager.write(_charBuffer, 0, charLength);" +
					"    if (__xr__buf != null) {" +
					"      int __xr__diff = __xr__buf.length - charLength;" +
					" " +
					"      __xr__writeLength = _toByte.write(this, __xr__buf, 0, __xr__buf.length);" +
					" " +
					"      __xr__writeLength -= __xr__diff;" +
					" " +
					"    } else {" +
					" " +
					"      __xr__writeLength = _toByte.write(this, _charBuffer, 0, charLength);" +
					" " +
					"    }" +
					"  } else {" +
					"    __xr__writeLength = _toByte.write(this, _charBuffer, 0, charLength);" +
					" " +
					"  }" +
					" " +
					"  $_ = __xr__writeLength;";

					// $_ carries the adjusted count in place of the original call's result.
					m.replace(replace);
				}
			}
		});
	}
}
