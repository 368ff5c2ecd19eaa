/*
 * Groups three values in final public fields; the private constructor makes the static of method
 * the only way to create one.
 */
package com.talnolio.xrebel.util.tuple;

/**
 * Three values. Immutable if the values are.
 */
public final class Triple<L, M, R> {
  public final L left;
  public final M middle;
  public final R right;

  private Triple(L left, M middle, R right) {
    this.left = left;
    this.middle = middle;
    this.right = right;
  }

  public static <L, M, R> Triple<L, M, R> of(L left, M middle, R right) {
    return new Triple<L, M, R>(left, middle, right);
  }
}
