/*
 * Rewrites HBaseAdmin so that createTable and deleteTable are timed and reported to
 * HBaseCollector. Each target method is copied under a new name, and its original body is replaced
 * with a wrapper that brackets the copied call with StatementMonitor enter and exit and then
 * records the elapsed time and the table description.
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
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.util.NoConflict;

/**
 * Injects code to detect the queries performed on HBase:
 * createTable
 * deleteTable
 */
public class HBaseAdminProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Lets the injected source refer to Stopwatch by its short name.
    classPool.importPackage(Stopwatch.class.getPackage().getName());
    instrumentMethod(ctClass, ctClass.getDeclaredMethod("createTable", new CtClass[] {
        classPool.get("org.apache.hadoop.hbase.HTableDescriptor"),
        classPool.get("byte[][]")
      }), HBaseOpCode.CREATE_TABLE, "$1.toString()");
    // The TableName overload is tried first; if that class or method is missing, NotFoundException
    // switches to the byte[] overload, whose table name is turned into text with Bytes.toString.
    try {
      CtClass tableNameCtClass = classPool.get("org.apache.hadoop.hbase.TableName");
      instrumentMethod(ctClass, ctClass.getDeclaredMethod("deleteTable", new CtClass[] {
        tableNameCtClass,
      }), HBaseOpCode.DELETE_TABLE, "$1.toString()");
    } catch (NotFoundException nfe) {
      instrumentMethod(ctClass, ctClass.getDeclaredMethod("deleteTable", new CtClass[] {
        classPool.get("byte[]"),
      }), HBaseOpCode.DELETE_TABLE, "org.apache.hadoop.hbase.util.Bytes.toString($1)");
    }
  }

  /**
   * The query text is a source expression over the first argument, such as "$1.toString()". The
   * copy keeps the original body under the name NoConflict gives it, so callers of the original
   * name reach the wrapper.
   */
  private void instrumentMethod(CtClass ctClass, CtMethod method, HBaseOpCode opCode, String queryStatement) throws NotFoundException, CannotCompileException {
    String altered = NoConflict.name(method.getName());
    ctClass.addMethod(CtNewMethod.copy(method, altered, ctClass, null));
    StringBuilder builder = new StringBuilder();
    builder.append("{");

    builder.append("  " + StatementMonitor.class.getName() + ".enter();");

    // The query text is built before the stopwatch starts, so building it is not part of the
    // timing.
    builder.append("  String __xr__query = " + queryStatement + ";");
    builder.append("  Stopwatch __xr__watch = new Stopwatch();");

    builder.append("  " + HBaseOpCode.class.getName() + " __xr__opCode = " + HBaseOpCode.class.getName() + "." + opCode.name() + ";");

    builder.append("  try {");
    builder.append("    " + altered + "($$);");
    // Exit runs in finally to stay paired with enter when the call throws; in that case the
    // exception propagates and no query is recorded.
    builder.append("  } finally { " + StatementMonitor.class.getName() + ".exit(); }");

    builder.append("  " + inject(HBaseCollector.class) + ".addQuery(__xr__watch.stop(), __xr__opCode, __xr__query);");

    builder.append("}");
    method.setBody(builder.toString());
  }
}
