package com.talnolio.xrebel.traces.sdk;

import com.talnolio.xrebel.traces.StackSnapshot;

/**
 * Gives the place in the application an IO query is issued from.
 */
public interface StackProvider {

  StackSnapshot getStackSnapshot();
}
