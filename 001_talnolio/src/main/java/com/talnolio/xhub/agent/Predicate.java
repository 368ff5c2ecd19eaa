/*
 * Minimal one-method test interface with three pieces: a constant that accepts anything, an
 * equality test and a negation. These combine into instruction-name filters.
 */
package com.talnolio.xhub.agent;

interface Predicate<T> {

  Predicate<Object> ALWAYS_TRUE = new Predicate<Object>() {
    @Override
    public boolean test(Object obj) {
      return true;
    }
  };

  boolean test(T obj);

  class EqualsPredicate implements Predicate<Object> {
    private final Object expectedObject;

    EqualsPredicate(Object expectedObject) {
      // The assert runs only with assertions enabled; otherwise a null here fails later with a
      // NullPointerException in test.
      assert expectedObject != null;
      this.expectedObject = expectedObject;
    }

    @Override
    public boolean test(Object actualObject) {
      // Calls equals on the expected value, so a null argument simply yields false.
      return expectedObject.equals(actualObject);
    }

    static EqualsPredicate of(Object expectedObject) {
      return new EqualsPredicate(expectedObject);
    }
  }

  class NotPredicate implements Predicate<Object> {

    private final Predicate<Object> predicacte;

    NotPredicate(Predicate<Object> predicacte) {
      assert predicacte != null;
      this.predicacte = predicacte;
    }

    @Override
    public boolean test(Object obj) {
      return !predicacte.test(obj);
    }

    static NotPredicate of(Predicate<Object> perdicate) {
      return new NotPredicate(perdicate);
    }
  }
}
