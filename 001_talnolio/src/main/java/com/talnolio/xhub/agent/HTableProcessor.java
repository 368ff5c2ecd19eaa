/*
 * Rewrites HTable so that single operations and batch calls are timed and reported to
 * HBaseCollector. Each instrumented method is first copied under a NoConflict name. Its original
 * body then becomes a wrapper that calls StatementMonitor.enter, builds the query text from the
 * arguments and starts a Stopwatch. It then calls the copy, calls exit in finally and records the
 * query. Single operations derive their op code from the argument's class name, while batches
 * build one multi-line query from all their actions.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.CtNewMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sql.helper.StatementMonitor;
import com.talnolio.xrebel.sdk.io.hbase.HBaseCollector;
import com.talnolio.xrebel.sdk.io.hbase.HBaseOpCode;
import com.talnolio.xrebel.sdk.io.hbase.XrHBaseQuery;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.util.NoConflict;

/**
 * Injects code to detect the queries performed on HBase:
 * get
 * put
 * append
 * getScanner
 * delete
 * batch
 */
public class HTableProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Lets the generated source use the short name Stopwatch.
    classPool.importPackage(Stopwatch.class.getPackage().getName());

    // Makes instances of the rewritten class pass instanceof checks against XrHBaseQuery.
    ctClass.addInterface(classPool.get(XrHBaseQuery.class.getName()));

    // Lookups by name alone return the first declared method with that name. Put, delete, append,
    // get and getScanner must all be present, or NotFoundException aborts processing.
    instrumentWithoutResult(ctClass, ctClass.getDeclaredMethod("doPut"));
    instrumentWithResult(ctClass, ctClass.getDeclaredMethod("append"));
    instrumentWithResult(ctClass, ctClass.getDeclaredMethod("get", new CtClass[] {classPool.get("org.apache.hadoop.hbase.client.Get")}));
    instrumentWithResult(ctClass, ctClass.getDeclaredMethod("getScanner"));
    instrumentWithoutResult(ctClass, ctClass.getDeclaredMethod("delete", new CtClass[] {classPool.get("org.apache.hadoop.hbase.client.Delete")}));

    // The three batch forms are tried in turn, and a form this HBase version lacks is skipped
    // without stopping the rest.
    try {
      instrumentBatch(ctClass, ctClass.getDeclaredMethod("batchCallback", new CtClass[] {
          classPool.get("java.util.List"),
          classPool.get("java.lang.Object[]"),
          classPool.get("org.apache.hadoop.hbase.client.coprocessor.Batch$Callback")
      }), false);
    } catch (NotFoundException nfe) {
      // method not present in this HBase version, skip it
    }

    try {
      instrumentBatch(ctClass, ctClass.getDeclaredMethod("batch", new CtClass[] {
          classPool.get("java.util.List"),
          classPool.get("java.lang.Object[]"),
      }), false);
    } catch (NotFoundException nfe) {
      // method not present in this HBase version, skip it
    }

    // Only the List-only batch returns its results, so only it is wrapped with a result variable.
    try {
      instrumentBatch(ctClass, ctClass.getDeclaredMethod("batch", new CtClass[] {
          classPool.get("java.util.List"),
      }), true);
    } catch (NotFoundException nfe) {
      // method not present in this HBase version, skip it
    }

  }

  private void instrumentWithResult(CtClass ctClass, CtMethod method) throws NotFoundException, CannotCompileException {
    instrumentMethod(ctClass, method, true);
  }

  private void instrumentWithoutResult(CtClass ctClass, CtMethod method) throws NotFoundException, CannotCompileException {
    instrumentMethod(ctClass, method, false);
  }

  /**
   * With hasResult the wrapper declares a variable of the method's return type, stores the copied
   * call's value in it and returns it after recording; otherwise the call's value is dropped.
   */
  private void instrumentMethod(CtClass ctClass, CtMethod method, boolean hasResult) throws NotFoundException, CannotCompileException {
    String altered = NoConflict.name(method.getName());
    ctClass.addMethod(CtNewMethod.copy(method, altered, ctClass, null));
    StringBuilder builder = new StringBuilder();
    builder.append("{");

    builder.append("  " + StatementMonitor.class.getName() + ".enter();");

    builder.append("  String __xr__query = $1.toString();");
    builder.append("  Stopwatch __xr__watch = new Stopwatch();");

    // The op code comes from the argument's simple class name in upper case, so a Get argument
    // looks up the constant named "GET".
    builder.append("  " + HBaseOpCode.class.getName() + " __xr__opCode = " + HBaseOpCode.class.getName() + ".valueOf($1.getClass().getSimpleName().toUpperCase());");

    if (hasResult) {
      builder.append(method.getReturnType().getName()).append(" result;");
    }

    builder.append("  try {");
    builder.append("    ").append(hasResult ? "result = " : "").append(altered).append("($$);");
    // Exit runs in finally to stay paired with enter; if the copied call throws, the exception
    // propagates and addQuery is never reached.
    builder.append("  } finally { ").append(StatementMonitor.class.getName()).append(".exit(); ").append(" }");

    // Records the elapsed time together with the op code and query text.
    builder.append("  ").append(inject(HBaseCollector.class)).append(".addQuery(__xr__watch.stop(), __xr__opCode, __xr__query);");

    if (hasResult) {
      builder.append("  return result;");
    }
    builder.append("}");
    method.setBody(builder.toString());
  }

  /**
   * The wrapper joins one line per action in the list. Actions whose upper-cased class name maps
   * to an op code are formatted by that code, and any other action uses its toString, so Put then
   * Delete gives "Batch queries: " followed by a newline and the two formatted lines. The recorded
   * query carries no op code.
   */
  private void instrumentBatch(CtClass ctClass, CtMethod method, boolean resultsParameter) throws CannotCompileException, NotFoundException {
    String altered = NoConflict.name(method.getName());
    ctClass.addMethod(CtNewMethod.copy(method, altered, ctClass, null));

    StringBuilder builder = new StringBuilder();
    builder.append("{");

    builder.append("  " + StatementMonitor.class.getName() + ".enter();");

    builder.append("  String __xr__query = \"\";");
    builder.append("  for(int i = 0; i < $1.size(); i++) {");
    builder.append("    org.apache.hadoop.hbase.client.Row action = $1.get(i);");
    builder.append("    ").append(HBaseOpCode.class.getName()).append(" __xr__opCode = ").append(HBaseOpCode.class.getName()).append(".valueOfOrNull(action.getClass().getSimpleName().toUpperCase());");
    builder.append("    if(__xr__opCode != null) { __xr__query += \"\\n\" + __xr__opCode.toQueryString(action.toString()); }");
    builder.append("    else { __xr__query += \"\\n\" + action.toString(); }");
    builder.append("  }");
    builder.append("  __xr__query = \"Batch queries: \" + __xr__query;");
    // Started only after the text is built, so building the query text is not part of the timing.
    builder.append("  Stopwatch __xr__watch = new Stopwatch();");

    // The return value is kept only when resultsParameter is set.
    if (resultsParameter) {
      builder.append(method.getReturnType().getName()).append(" result;");
    }

    builder.append("  try {");
    builder.append("    ").append(resultsParameter ? "result = " : "").append(altered).append("($$);");
    builder.append("  } finally { ").append(StatementMonitor.class.getName()).append(".exit(); }");

    builder.append("  ").append(inject(HBaseCollector.class)).append(".addQuery(__xr__watch.stop(), __xr__query);");

    if (resultsParameter) {
      builder.append("  return result;");
    }
    builder.append("}");
    method.setBody(builder.toString());
  }
}
