/*
 * Base for recording visitors driven by predicates; it stores the varargs array as given and
 * leaves record to subclasses.
 */
package com.talnolio.xhub.agent;

public abstract class PredicateVisitor extends RecordingMethodVisitor {

  protected final com.talnolio.xhub.agent.Predicate[] predicates;

  protected PredicateVisitor(RecordingMethodVisitor mv, com.talnolio.xhub.agent.Predicate... predicates) {
    super(mv);
    this.predicates = predicates;
  }
}
