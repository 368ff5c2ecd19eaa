package com.talnolio.xrebel.util.tuple;

/**
 * Two values. Immutable if the values are.
 */
public final class Pair<L, R> {
  public final L left;
  public final R right;

  // public: code generated into Hibernate query classes (HibernateParamsInstrumenter) calls it
  public Pair(L left, R right) {
    this.left = left;
    this.right = right;
  }

  public static <L, R> Pair<L, R> of(L left, R right) {
    return new Pair<L, R>(left, right);
  }
}
