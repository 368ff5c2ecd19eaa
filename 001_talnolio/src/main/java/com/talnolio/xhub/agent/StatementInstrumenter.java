package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtConstructor;
import com.talnolio.xhub.agent.bundled.javassist.CtField;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.Modifier;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistPatchProcessor;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sql.analyzer.AbstractStatementSpy;
import com.talnolio.xrebel.sql.helper.StatementRegistry;
import com.talnolio.xrebel.util.NoConflict;
import com.talnolio.xrebel.util.cbp.PatchOnceHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Patches JDBC statement classes. Each statement takes the spy its connection registered while
 * creating it; the statement then tells the spy of its parameters and batches, and reports each
 * outermost execute call with its time, result or error.
 */
public class StatementInstrumenter extends JavassistPatchProcessor {

  private static final List<String> EXECUTE_METHODS = Arrays.asList(
    "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "executeBatch", "executeLargeBatch");

  private static final String SPY = AbstractStatementSpy.class.getName();
  private static final String REGISTRY = StatementRegistry.class.getName();

  private final JdbcClassFilter filter;

  /**
   * @param ctClasses        statement class names; null patches every class handed in
   * @param dynamicHierarchy if true, ctClasses seed a class hierarchy below the java.sql statement
   *                         interfaces, otherwise they are the names of the classes to patch
   */
  public StatementInstrumenter(String[] ctClasses, boolean dynamicHierarchy) {
    filter = new JdbcClassFilter(new String[]{"java.sql.Statement", "java.sql.PreparedStatement", "java.sql.CallableStatement"}, ctClasses, dynamicHierarchy);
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

    // Each patched class keeps its own private field, set by its own constructors, so a subclass
    // and its superclass both see the spy.
    clazz.addField(CtField.make("private " + SPY + " __xr__spy;", clazz));
    for (CtConstructor constructor : clazz.getDeclaredConstructors()) {
      constructor.insertAfter("__xr__spy = (" + SPY + ") " + REGISTRY + ".getStatementSpy();");
    }

    // Added first: the execute wrappers below call it.
    clazz.addMethod(CtNewMethod.make(
      "private Object __xr__connection() {"
        + "  try { return $0.getConnection(); } catch (java.lang.Throwable t) { return null; }"
        + "}", clazz));

    for (CtMethod method : clazz.getDeclaredMethods()) {
      int modifiers = method.getModifiers();
      // skip bridge, abstract, static and non-public methods
      if ((modifiers & 0x40) != 0 || Modifier.isAbstract(modifiers) || Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers)) {
        continue;
      }

      String name = method.getName();
      if (EXECUTE_METHODS.contains(name) && method.getReturnType() != CtClass.voidType) {
        wrapExecution(method);
      } else if (name.equals("addBatch")) {
        method.insertAfter("if (__xr__spy != null) { __xr__spy.addBatch($args); }");
      } else if (name.equals("clearBatch")) {
        method.insertAfter("if (__xr__spy != null) { __xr__spy.clearBatch(); }");
      } else if (name.equals("clearParameters")) {
        method.insertAfter("if (__xr__spy != null) { __xr__spy.clearParameters(); }");
      } else if (isParameterSetter(method)) {
        String value = name.equals("setNull") ? "null" : "($w) $2";
        method.insertAfter("if (__xr__spy != null) { __xr__spy.setParameter(($w) $1, " + value + "); }");
      }
    }

    return true;
  }

  /**
   * setXxx(int index, value, ...) and setXxx(String name, value, ...) bind a parameter.
   */
  private boolean isParameterSetter(CtMethod method) throws NotFoundException {
    if (!method.getName().startsWith("set") || method.getReturnType() != CtClass.voidType) {
      return false;
    }
    CtClass[] parameterTypes = method.getParameterTypes();
    return parameterTypes.length >= 2
      && (parameterTypes[0] == CtClass.intType || parameterTypes[0].getName().equals("java.lang.String"));
  }

  /**
   * Only the outermost execute call on a statement is reported; a nested one (a driver or pool
   * calling another execute method) runs as it is. Result sets created during the call count their
   * rows into it.
   */
  private void wrapExecution(CtMethod method) throws CannotCompileException, NotFoundException {
    final CtMethod originalMethod = NoConflict.copyMethod(method);
    final String original = "$0." + originalMethod.getName() + "($$)";
    final String resultType = method.getReturnType().getName();
    final String name = method.getName();

    method.setBody(
      "{"
        + "  " + SPY + " __xr__s = $0.__xr__spy;"
        + "  if (__xr__s == null) {"
        + "    return " + original + ";"
        + "  }"
        + "  if (!__xr__s.enterExecution()) {"
        + "    try {"
        + "      return " + original + ";"
        + "    } finally {"
        + "      __xr__s.exitExecution();"
        + "    }"
        + "  }"
        + "  boolean __xr__rs = " + REGISTRY + ".registerResultSet(__xr__s);"
        + "  " + Stopwatch.class.getName() + " __xr__w = new " + Stopwatch.class.getName() + "();"
        + "  try {"
        + "    " + resultType + " __xr__r = " + original + ";"
        + "    __xr__s.executed(__xr__connection(), \"" + name + "\", $args, ($w) __xr__r, __xr__w.stop(), null);"
        + "    return __xr__r;"
        + "  } catch (java.lang.Exception __xr__e) {"
        + "    __xr__e.getStackTrace();"
        + "    __xr__s.executed(__xr__connection(), \"" + name + "\", $args, null, __xr__w.stop(), __xr__e);"
        + "    throw __xr__e;"
        + "  } finally {"
        + "    " + REGISTRY + ".clearResultSet(__xr__rs);"
        + "    __xr__s.exitExecution();"
        + "  }"
        + "}"
    );
  }
}
