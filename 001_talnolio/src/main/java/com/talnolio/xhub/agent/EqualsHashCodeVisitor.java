package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.objectweb.asm.MethodVisitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps a method matching only if it is equals(Object) or hashCode() and its recorded instructions
 * call no methods other than those in {@link MethodNameMatcher#ALLOWED_NAMES} and use no invokedynamic.
 */
class EqualsHashCodeVisitor extends RecordingMethodVisitor {

  private final Predicate<Object[]> matcher = new MethodNameMatcher();

  EqualsHashCodeVisitor() {
    this(null);
  }

  EqualsHashCodeVisitor(RecordingMethodVisitor mv) {
    super(mv);
  }

  @Override
  public MethodVisitor forMethod(String method) {
    super.forMethod(method);

    // Only these exact name-plus-descriptor keys stay active. Every other method is inactive from
    // the start and never matches through this visitor.
    if (!"equals(Ljava/lang/Object;)Z".equals(method) && !"hashCode()I".equals(method)) {
      this.active = false;
    }

    return this;
  }

  @Override
  protected void record(Object... details) {
    // Once inactive, the visitor stays so until the next forMethod.
    if (!active) {
      return;
    }
    if (!matcher.test(details)) {
      active = false;
    }
  }

  private static class MethodNameMatcher implements Predicate<Object[]> {

    /**
     * Calls are matched by name only, not by owner or descriptor. A getClass() call fails the
     * method, but any equals call passes.
     */
    static final Set<String> ALLOWED_NAMES = new HashSet<String>(Arrays.asList("hashCode", "equals", "compareTo"));

    @Override
    public boolean test(Object[] obj) {
      // obj can be:
      // - ('visitMethodInsn', opcode, methodName)
      // - ('visitInvokeDynamicInsn')
      // - any other recorded instruction, which is accepted

      if ("visitMethodInsn".equals(obj[0])) {
        // The length check guards the name index.
        return obj.length == 3 && ALLOWED_NAMES.contains(obj[2]);
      } else if ("visitInvokeDynamicInsn".equals(obj[0])) {
        return false;
      }

      return true;
    }
  }
}
