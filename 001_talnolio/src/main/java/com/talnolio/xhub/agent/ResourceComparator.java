/*
 * Singleton comparator that orders WebApp.ResourceEntry objects by their path strings, so
 * WebAppChecksum digests resources in a fixed order.
 */
package com.talnolio.xhub.agent;

import java.util.Comparator;

final class ResourceComparator implements Comparator {

  private static final ResourceComparator INSTANCE = new ResourceComparator();

  private ResourceComparator() {}

  @Override
  public int compare(final Object o1, final Object o2) {
    final WebApp.ResourceEntry e1 = ((WebApp.ResourceEntry) o1);
    final WebApp.ResourceEntry e2 = ((WebApp.ResourceEntry) o2);
    return e1.path.compareTo(e2.path);
  }

  public static Comparator getInstance() {
    return INSTANCE;
  }

}
