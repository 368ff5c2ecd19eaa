/*
 * Keeps a method matching only while its body has no method call, invokedynamic or jump. Each of
 * the three predicates negates an equality test on one recorded instruction name.
 */
package com.talnolio.xhub.agent;

class PredicateChainVisitor extends PredicateVisitor {
  PredicateChainVisitor() {
    this(null);
  }

  PredicateChainVisitor(RecordingMethodVisitor mv) {
    super(mv,
        Predicate.NotPredicate.of(Predicate.EqualsPredicate.of("visitMethodInsn")),
        Predicate.NotPredicate.of(Predicate.EqualsPredicate.of("visitInvokeDynamicInsn")),
        Predicate.NotPredicate.of(Predicate.EqualsPredicate.of("visitJumpInsn"))
    );
  }

  @Override
  protected void record(Object... details) {
    if (!active) {
      return;
    }

    // Example: a getter recording visitVarInsn, visitFieldInsn and visitInsn passes all three
    // predicates, while a single visitJumpInsn deactivates the method until the next forMethod.
    for (com.talnolio.xhub.agent.Predicate predicate : predicates) {
      // each predicate tests the recorded instruction name
      if (!predicate.test(details[0])) {
        active = false;
        return;
      }
    }
  }
}
