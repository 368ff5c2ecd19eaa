/*
 * Makes the processed query class able to report its bound parameters, then wraps uniqueResult so
 * HQL queries are registered together with those parameters. process adds the XrORMParamGetter
 * interface and two generated methods: __xr__getId, which turns a value into an entity id when
 * possible, and __xr__getQueryParams, which collects named, named-list and positional values as
 * Pair(value, id) entries. wrapQueryMethod then rewrites each uniqueResult to register either an
 * HQL query or a plain Hibernate call, depending on the runtime type, and to call the copy of the
 * original in both cases.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.orm.sdk.ORMCollector;
import com.talnolio.xrebel.orm.sdk.XrORMParamGetter;
import com.talnolio.xrebel.orm.sdk.XrORMQueryParams;
import com.talnolio.xrebel.util.NoConflict;
import com.talnolio.xrebel.util.tuple.Pair;

import java.util.Arrays;
import java.util.HashSet;

public class HibernateParamsInstrumenter extends JavassistClassBytecodeProcessor {
  private static final HashSet<String> methodNames = new HashSet<String>(Arrays.asList("uniqueResult"));
  /**
   * When false, __xr__getId is generated to return null for every value.
   */
  private final boolean supportsIdLookup;

  public HibernateParamsInstrumenter(boolean supportsIdLookup) {
    this.supportsIdLookup = supportsIdLookup;
  }

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass cc) throws CannotCompileException, NotFoundException {
    cc.addInterface(pool.get(XrORMParamGetter.class.getName()));
    // The TypedValue class name is found by trying engine.spi.TypedValue first and falling back to
    // engine.TypedValue when the pool cannot find it. The chosen name is used in the casts inside
    // __xr__getQueryParams.
    String typedValueClass = NoConflict.unshaded("org.hibernate", "engine.spi.TypedValue");
    try {
      pool.get(typedValueClass);
    } catch (NotFoundException e) {
      typedValueClass = NoConflict.unshaded("org.hibernate", "engine.TypedValue");
    }

    // Lets the generated source use Map, HashMap, Iterator, Collection, List and ArrayList without
    // qualification.
    pool.importPackage("java.util");

    try {
      // With id lookup on, null values and instances of classes whose names start with "java."
      // return null without touching the session field. Any Throwable from the persister lookup
      // also ends in null.
      cc.addMethod(CtMethod.make("public Object __xr__getId(Object o) {" + (supportsIdLookup ? 
          "  if (o == null) {" +
          "    return null;" +
          "  }" +
          "  if (o.getClass().getName().startsWith(\"java.\")) {" +
          "    return null;" +
          "  }" +
          "  try {" +
          "    return session.getEntityPersister(session.guessEntityName(o), o).getIdentifier(o, session);" +
          "  } catch (Throwable e) {}" : "") +
          "  return null;" +
          "}", cc));
    } catch (CannotCompileException e) {
      // If the lookup version does not compile against this class, a stub that returns null is
      // added instead, so __xr__getQueryParams still has a method to call.
      cc.addMethod(CtMethod.make("public Object __xr__getId(Object o) {" +
          "  return null;" +
          "}", cc));
    }

    // Each named parameter maps its key to a Pair. A named-list entry whose value is a Collection
    // becomes a List of Pairs, one per element, so a list bound to [a, b] gives key -> [Pair(a,
    // id(a)), Pair(b, id(b))]; any other value goes into the named map. Positional values from
    // getValues keep their order.
    cc.addMethod(CtMethod.make("public " + XrORMQueryParams.class.getName() + " __xr__getQueryParams() {" +
        "  Map named = new HashMap();" +
        "  Map namedLists = new HashMap();" +
        "  Iterator iter = getNamedParams().entrySet().iterator();" +
        "  while (iter.hasNext()) {" +
        "    java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();" +
        "    Object value = ((" + typedValueClass + ")entry.getValue()).getValue();" +
        "    named.put(entry.getKey(), new " + Pair.class.getName() + "(value, __xr__getId(value)));" +
        "  }" +
        "  iter = getNamedParameterLists().entrySet().iterator();" +
        "  while (iter.hasNext()) {" +
        "    java.util.Map.Entry entry = (java.util.Map.Entry)iter.next();" +
        "    Object value = ((" + typedValueClass + ")entry.getValue()).getValue();" +
        "    if (value instanceof Collection) {" +
        "        Collection col = (Collection)value;" +
        "       List list = new ArrayList(col.size());" +
        "       Iterator colIter = col.iterator();" +
        "       while (colIter.hasNext()) {" +
        "         Object element = colIter.next();" +
        "          list.add(new " + Pair.class.getName() + "(element, __xr__getId(element)));" +
        "       }" +
        "       namedLists.put(entry.getKey(), list);" +
        "     } else {" +
        "      named.put(entry.getKey(), new " + Pair.class.getName() + "(value, __xr__getId(value)));" +
        "    }" +
        "  }" +
        "  List positionalParams = new ArrayList();" +
        "   iter = getValues().iterator();" +
        "  while (iter.hasNext()) {" +
        "    Object value = iter.next();" +
        "     positionalParams.add(new " + Pair.class.getName() + "(value, __xr__getId(value)));" +
        "  }" +
        "  return new " + XrORMQueryParams.class.getName() + "(positionalParams, named, namedLists);" +
        "}", cc));

    // Runs after both helpers are added, because the wrapped body calls __xr__getQueryParams.
    for (CtMethod method : cc.getDeclaredMethods()) {
      if (methodNames.contains(method.getName())) {
        wrapQueryMethod(cc, method);
      }
    }
  }

  private void wrapQueryMethod(CtClass cc, CtMethod method) throws NotFoundException, CannotCompileException {
    // The runtime instanceof test refers to the QueryImpl class in the processed class's own
    // package.
    String queryImplName = cc.getPackageName() + ".QueryImpl";
    CtMethod copy = NoConflict.copyMethod(method);
    // QueryImpl instances register their query string and parameters, and any other instance
    // registers as a generic Hibernate call with a null entity id. outer guards doneCall in both
    // branches.
    method.setBody("{" +
        "  boolean outer = false;" +
        "  try {" +
        "    if ($0 instanceof " + queryImplName + ") {" +
        "      outer = " + inject(ORMCollector.class) + ".registerHQLQuery($0.getQueryString(), \"" + cc.getName() + "\", \"" + method.getName() + "\", __xr__getQueryParams());" +
        "      return " + copy.getName() + "($$);" +
        "    } else {" +
        "      outer = " + inject(ORMCollector.class) + ".registerHibernateCall($0, \"" + cc.getName() + "\", \"" + method.getName() + "\", $args, null);" +
        "      return " + copy.getName() + "($$);" +
        "    }" +
        "  } finally {" +
        "    if (outer) { " + inject(ORMCollector.class) + ".doneCall(); }" +
        "  }" +
        "}");
  }
}
