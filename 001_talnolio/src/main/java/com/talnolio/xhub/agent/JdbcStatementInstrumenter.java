/*
 * Rewrites JDBC connection classes as they load so that statement creation can be tracked.
 * `process` filters classes cheaply before Javassist parses them: excluded names first, then
 * either a class hierarchy built below `java.sql.Connection` or an explicit set of names, or no
 * filter at all. `patch` skips interfaces and classes already patched, and picks an event type
 * from the package and the plugin settings. It then wraps the bodies of `createStatement`,
 * `prepareStatement` and `prepareCall` so a statement spy is registered around the original call.
 * Finally it adds `java.sql.Connection` to the class's declared interfaces when it is not already
 * listed there.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistPatchProcessor;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sql.analyzer.AbstractStatementSpy;
import com.talnolio.xrebel.sql.analyzer.XRPreparedStatementSpy;
import com.talnolio.xrebel.sql.analyzer.XRStatementSpy;
import com.talnolio.xrebel.sql.helper.StatementRegistry;
import com.talnolio.xrebel.util.ClassHierarchyBuilder;
import com.talnolio.xrebel.util.NoConflict;
import com.talnolio.xrebel.util.cbp.PatchOnceHelper;

import java.util.HashSet;
import java.util.Set;

public class JdbcStatementInstrumenter extends JavassistPatchProcessor {

  private final PluginEnablement plugin;

  // Set of class names
  private final Set<String> classNames;
  // Nullable hierarchy
  private final ClassHierarchyBuilder hierarchy;

  /**
   * Constructor.
   *
   * @param plugin       plugin preferences
   * @param ctClasses    class names used to select the connection classes to patch
   * @param extendsClass if true, ctClasses are used to build a class hierarchy below java.sql.Connection,
   *                     otherwise they are names of the classes to patch.
   */
  public JdbcStatementInstrumenter(PluginEnablement plugin, String[] ctClasses, boolean extendsClass) {
    this.plugin = plugin;
    if (extendsClass) {
      classNames = null;
      ClassHierarchyBuilder hierarchy = null;
      try {
        // The hierarchy is seeded with `java.sql.Connection` from the system class loader, plus
        // the given names.
        hierarchy = JdbcClassFilter.buildHierarchy(
          new Class[]{loadSystemClass("java.sql.Connection")},
          ctClasses
        );
      } catch (ClassNotFoundException e) {
        // leave the hierarchy unset
      }
      this.hierarchy = hierarchy;
    } else {
      classNames = new HashSet<String>();
      for (String cls : ctClasses) {
        // Dots become slashes, so `com.x.Conn` is stored as `com/x/Conn`.
        classNames.add(cls.replace('.', '/'));
      }
      hierarchy = null;
    }
  }

  /**
   * With no filter, every class that is not excluded reaches `patch`.
   */
  public JdbcStatementInstrumenter(PluginEnablement plugin) {
    this.plugin = plugin;
    classNames = null;
    hierarchy = null;
  }

  /**
   * Overrides the process method to avoid unnecessary parsing if the class does not extend connection.
   */
  @Override
  public byte[] process(ClassLoader classLoader, String className, byte[] buffer) {
    // The exclusion test runs before any bytecode is inspected.
    if (JdbcClassFilter.isExcluded(className)) {
      return null;
    }

    if (hierarchy != null) {
      // Only the left value of the returned pair decides. A false result drops the class before
      // Javassist parses it.
      if (!hierarchy.checkAndUpdateAndReport(buffer).left) {
        return null;
      }
    } else if (classNames != null && !classNames.contains(className)) {
      return null;
    }
    return super.process(classLoader, className, buffer);
  }

  @Override
  public boolean patch(ClassPool pool, ClassLoader classLoader, CtClass clazz)
    throws CannotCompileException, NotFoundException {

    // Interfaces are left alone; nothing is wrapped and no interface is added.
    if (clazz.isInterface()) {
      return false;
    }

    // if at this point the class is not yet patched, patch it
    if (PatchOnceHelper.getAndSetAlreadyPatched(pool, clazz)) {
      return false;
    }

    // A null event type means that kind of driver is disabled. The class is then left fully
    // unchanged, including its interface list.
    IOEvent.EventType eventType = getEventType(clazz.getPackageName());
    if (eventType == null) {
      return false;
    }

    patchStatementMethods(clazz, eventType);

    // implementsInterface checks only directly declared interfaces, so Connection may be added
    // even when a superclass already has it.
    // Named as a string: java.sql is not visible to the boot class path the agent runs from.
    CtClass connectionSpyClass = pool.get("java.sql.Connection");
    if (!implementsInterface(clazz, connectionSpyClass)) {
      clazz.addInterface(connectionSpyClass);
    }
    return true;
  }

  private boolean implementsInterface(CtClass clazz, CtClass intf) throws NotFoundException {
    // Compares the dotted full name against the names in the class file's own interface table;
    // superclasses are not searched.
    for (String i : clazz.getClassFile2().getInterfaces()) {
      if (intf.getName().equals(i)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Prefixes are tested in order, and anything else, including a null package, falls through to
   * SQL. Example: a class in `org.apache.phoenix.jdbc` gets `hbase` when `JDBC_PHOENIX` is
   * enabled. Otherwise it gets null, not the SQL type.
   */
  private IOEvent.EventType getEventType(String packageName) {
    IOEvent.EventType eventType;
    if (packageName != null && packageName.startsWith("org.neo4j")) {
      if (!plugin.isEnabled(XRebelPluginType.JDBC_NEO4J)) {
        return null;
      }
      eventType = IOEvent.EventType.neo4j;
    } else if (packageName != null && packageName.startsWith("org.apache.cassandra")) {
      if (!plugin.isEnabled(XRebelPluginType.JDBC_CASSANDRA)) {
        return null;
      }
      eventType = IOEvent.EventType.cassandra;
    } else if (packageName != null && packageName.startsWith("org.apache.phoenix.jdbc")) {
      if (!plugin.isEnabled(XRebelPluginType.JDBC_PHOENIX)) {
        return null;
      }
      eventType = IOEvent.EventType.hbase;
    } else {
      if (!plugin.isEnabled(XRebelPluginType.JDBC_SQL)) {
        return null;
      }
      eventType = IOEvent.EventType.sql;
    }
    return eventType;
  }

  private void patchStatementMethods(final CtClass clazz, IOEvent.EventType eventType)
    throws CannotCompileException, NotFoundException {

    // Builds source text for the enum constant, using the canonical name so the nested class is
    // joined with a dot, for example `com.talnolio.xrebel.sdk.protocol.io.IOEvent.EventType.sql`.
    final String eventTypeString = eventType.getClass().getCanonicalName() + '.' + eventType.name();
    // Only methods declared on this class are wrapped; creators it inherits are not touched here.
    for (CtMethod method : clazz.getDeclaredMethods()) {
      // skip bridge methods
      if ((method.getModifiers() & 0x40) != 0) {
        continue;
      }

      String methodName = method.getName();

      // patching Statement creators
      if (methodName.equals("createStatement")) {
        wrapStatementCreation(method, eventTypeString);
      } else if (methodName.equals("prepareStatement") || methodName.equals("prepareCall")) {
        // other signatures are left as they are
        if (hasStringFirstParameter(method)) {
          wrapPreparedStatementCreation(method, eventTypeString);
        }
      }
    }
  }

  private boolean hasStringFirstParameter(CtMethod method) throws NotFoundException {
    CtClass[] parameterTypes = method.getParameterTypes();
    // Checks for a first parameter because the prepared-statement spy is built from `$1`, the
    // first argument.
    return parameterTypes.length > 0 && parameterTypes[0].getName().equals(java.lang.String.class.getName());
  }

  /**
   * Renames a copy of the original method and replaces the method's body. The spy is registered
   * only when none is set, so for nested wrapped calls only the outermost one registers, and inner
   * calls keep a null handler. The `finally` block passes that handler to `clearStatement` even
   * when the original call throws. In Javassist source, `$0` is `this` and `$$` is all the
   * arguments.
   */
  private void wrapStatement(CtMethod method, final String spy) throws CannotCompileException {
    final CtMethod originalMethod = NoConflict.copyMethod(method);

    method.setBody(
      "{"
        + "    " + AbstractStatementSpy.class.getName() + " __xr__handler = null;"
        + "   try {"
        + "     if (!" + StatementRegistry.class.getName() + ".isStatementSet()) {"
        + "        __xr__handler = " + StatementRegistry.class.getName() + ".registerStatement(" + spy + ");"
        + "     }"
        + "      return $0." + originalMethod.getName() + "($$);"
        + "    } finally {"
        + "      " + StatementRegistry.class.getName() + ".clearStatement(__xr__handler);"
        + "    } }"
    );

  }

  private void wrapStatementCreation(CtMethod method, final String eventType) throws CannotCompileException {
    String spy = "new " + XRStatementSpy.class.getName() + "(" + eventType + ")";
    wrapStatement(method, spy);
  }

  private void wrapPreparedStatementCreation(CtMethod method, final String eventType) throws CannotCompileException {
    // `$1` is the SQL string, because only methods whose first parameter is a `String` reach this
    // point.
    String spy = "new " + XRPreparedStatementSpy.class.getName() + "($1, " + eventType + ")";
    wrapStatement(method, spy);
  }

  private static Class<?> loadSystemClass(final String name) throws ClassNotFoundException {
    // Uses the system class loader, not the loader of the class being patched.
    return ClassLoader.getSystemClassLoader().loadClass(name);
  }

}
