package com.talnolio.xhub.agent;

/**
 * {@link KeyMapper}s map an input event to a certain bucket identifier by e.g.
 * algorithmically choosing a bucket based on the input.
 */
public interface KeyMapper<E, BI> {

  /**
   * The returned id is used as a map key, so it needs consistent equals and hashCode.
   */
  BI map(E event);

}
