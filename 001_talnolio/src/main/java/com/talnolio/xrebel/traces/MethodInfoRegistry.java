/*
 * Process-wide registry of MethodInfo by id, backed by a concurrent map, plus a helper that splits
 * a full method name into package, class and method parts.
 */
package com.talnolio.xrebel.traces;

import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.ClassUtils;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodInfoRegistry {

  private final Map<Long, MethodInfo> methodInfos = new ConcurrentHashMap<Long, MethodInfo>();

  private static final MethodInfoRegistry instance = new MethodInfoRegistry();

  public static MethodInfoRegistry getInstance() {
    return instance;
  }

  /**
   * Creates and stores a MethodInfo; any entry already under the same id is replaced.
   */
  public MethodInfo register(long id, String packageName, String className, String methodName, String sourceFile) {
    MethodInfo mi = new MethodInfo(id, packageName, className, methodName, sourceFile);
    methodInfos.put(id, mi);
    return mi;
  }

  public void put(long id, MethodInfo mi) {
    methodInfos.put(id, mi);
  }

  public MethodInfo get(long id) {
    return methodInfos.get(id);
  }

  /**
   * The result has id -1 and is not stored in the registry. For a.b.Outer$Inner.run, the split at
   * the last dot gives method run, package a.b, and class Outer$Inner.
   */
  public static MethodInfo fromRootMethodInfo(RootMethodInfo rootMethodInfo) {
    String fullMethodName = rootMethodInfo.fullMethodName;
    int r = fullMethodName.lastIndexOf('.');
    // A name with no dot is taken whole as the method name, with empty package and class names.
    if (r < 0) {
      String packageName = "";
      String className = "";
      String methodName = fullMethodName;
      return new MethodInfo(-1, packageName, className, methodName, rootMethodInfo.sourceFile);
    } else {
      String methodName = fullMethodName.substring(r + 1);
      String classFQN = fullMethodName.substring(0, r);
      String packageName = ClassUtils.getPackageName(classFQN);
      // nested class names are joined with '$'
      String className = ClassUtils.getShortClassName(classFQN).replace('.', '$');
      return new MethodInfo(-1, packageName, className, methodName, rootMethodInfo.sourceFile);
    }
  }
}
