package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtConstructor;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.Modifier;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistPatchProcessor;
import com.talnolio.xrebel.sql.helper.StatementRegistry;
import com.talnolio.xrebel.sql.helper.XRInvocationHandler;
import com.talnolio.xrebel.util.cbp.PatchOnceHelper;

/**
 * Patches JDBC result set classes. A result set created while a statement executes takes that
 * statement's spy and reports each next() to it, so the spy counts the rows read.
 */
public class ResultSetInstrumenter extends JavassistPatchProcessor {

  private static final String HANDLER = XRInvocationHandler.class.getName();

  private final JdbcClassFilter filter;

  /**
   * @param ctClasses        result set class names; null patches every class handed in
   * @param dynamicHierarchy if true, ctClasses seed a class hierarchy below java.sql.ResultSet,
   *                         otherwise they are the names of the classes to patch
   */
  public ResultSetInstrumenter(String[] ctClasses, boolean dynamicHierarchy) {
    filter = new JdbcClassFilter(new String[]{"java.sql.ResultSet"}, ctClasses, dynamicHierarchy);
  }

  @Override
  public byte[] process(ClassLoader classLoader, String className, byte[] buffer) {
    return filter.accepts(className, buffer) ? super.process(classLoader, className, buffer) : null;
  }

  @Override
  public boolean patch(ClassPool pool, ClassLoader classLoader, CtClass clazz)
    throws CannotCompileException, NotFoundException {

    if (clazz.isInterface()) {
      return false;
    }

    if (PatchOnceHelper.getAndSetAlreadyPatched(pool, clazz)) {
      return false;
    }

    clazz.addField(CtField.make("private " + HANDLER + " __xr__rsSpy;", clazz));
    for (CtConstructor constructor : clazz.getDeclaredConstructors()) {
      constructor.insertAfter("__xr__rsSpy = " + StatementRegistry.class.getName() + ".getResultSetSpy();");
    }

    for (CtMethod method : clazz.getDeclaredMethods()) {
      int modifiers = method.getModifiers();
      if (Modifier.isAbstract(modifiers) || Modifier.isStatic(modifiers)) {
        continue;
      }
      if (method.getName().equals("next") && method.getParameterTypes().length == 0 && method.getReturnType() == CtClass.booleanType) {
        method.insertAfter("if (__xr__rsSpy != null) { __xr__rsSpy.invoke($0, \"next\", $args, ($w) $_); }");
      }
    }
    return true;
  }
}
