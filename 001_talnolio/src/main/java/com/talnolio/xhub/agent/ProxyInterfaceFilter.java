/*
 * Patches java.lang.reflect.Proxy so that interfaces whose names contain "__xr__" are removed from
 * the interface array before getProxyClass and newProxyInstance use it. tryProcess returns true
 * once both methods are patched, and false when either lookup throws NotFoundException.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.ConditionalJavassistCBP;

public class ProxyInterfaceFilter extends ConditionalJavassistCBP {

  @Override
  public boolean tryProcess(final ClassPool pool, final ClassLoader loader, final CtClass clazz) throws CannotCompileException, NotFoundException {
    try {
      final CtMethod cm = clazz.getDeclaredMethod("getProxyClass");

      // drops interfaces with "__xr__" in their name from the proxy interface array
      final String toInsertBefore = "{" +
        "  int __xr__count = 0;" +
        "  for (int i = 0; i < $2.length; i++) {" +
        "    if ($2[i].getName().contains(\"__xr__\")) {" +
        "      __xr__count++;" +
        "    }" +
        "  }" +
        "  if (__xr__count > 0) {" +
        "    Class[] __xr__filtered = new Class[$2.length - __xr__count];" +
        "    int __xr__index = 0;" +
        "    for (int i = 0; i < $2.length; i++) {" +
        "      Class __xr__interface = $2[i];" +
        "      if (!__xr__interface.getName().contains(\"__xr__\")) {" +
        "        __xr__filtered[__xr__index++] = __xr__interface;" +
        "      }" +
        "    }" +
        "    $2 = __xr__filtered;" +
        "  }" +
        "}";

      // The code is inserted at method entry and rebinds $2, the second parameter, so the rest of
      // the method sees the filtered array. For [A, B__xr__, C] the count is 1 and the method
      // continues with [A, C]; when nothing matches, the array is used as is.
      cm.insertBefore(toInsertBefore);

      // The lookup uses the full descriptor, so only the ClassLoader, Class[], InvocationHandler
      // overload gets the same filter.
      final CtMethod proxyGen = clazz.getMethod(
        "newProxyInstance",
        "(Ljava/lang/ClassLoader;[Ljava/lang/Class;Ljava/lang/reflect/InvocationHandler;)Ljava/lang/Object;"
      );

      proxyGen.insertBefore(toInsertBefore);
      return true;
    }
    catch (NotFoundException nfe) {
      // A missing method is reported as false instead of an exception.
      return false;
    }
  }
}
