/*
 * Orders OrderedCoreModule instances by ascending getOrder, for example order 1 before order 5;
 * compare casts both arguments, so any other type throws ClassCastException.
 */
package com.talnolio.xrebel.modules;

import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;

import java.util.Comparator;

public class ModuleOrderComparator implements Comparator {
  public static final ModuleOrderComparator INSTANCE = new ModuleOrderComparator();

  public int compareModules(OrderedCoreModule o1, OrderedCoreModule o2) {
    return o1.getOrder() - o2.getOrder();
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareModules((OrderedCoreModule) o1, (OrderedCoreModule) o2);
  }
}
