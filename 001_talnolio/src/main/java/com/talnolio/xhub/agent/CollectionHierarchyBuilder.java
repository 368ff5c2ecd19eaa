/*
 * Feeds the ClassHierarchyBuilder base a fixed seed list of JDK collection, map and iterator
 * types. HierarchyCheckingVisitor keeps one shared instance and refuses to transform any class the
 * builder reports.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.util.ClassHierarchyBuilder;

class CollectionHierarchyBuilder extends ClassHierarchyBuilder {

  /**
   * Names use the slash-separated internal form that ASM passes to ClassVisitor.visit for class,
   * superclass and interface names, so they can be compared as given. The list holds abstract and
   * concrete java.util classes first, then java.util.concurrent types, then the collection, map
   * and iterator interfaces.
   */
  public static final String[] COLLECTION_TYPES = new String[] {
      "java/util/AbstractCollection",
      "java/util/AbstractSet",
      "java/util/AbstractList",
      "java/util/AbstractSequentialList",
      "java/util/AbstractMap",
      "java/util/Vector",
      "java/util/Hashtable",
      "java/util/HashSet",
      "java/util/TreeSet",
      "java/util/LinkedHashSet",
      "java/util/ArrayList",
      "java/util/LinkedList",
      "java/util/ArrayDeque",
      "java/util/LinkedList",
      "java/util/HashMap",
      "java/util/TreeMap",
      "java/util/LinkedHashMap",

      "java/util/concurrent/BlockingQueue",
      "java/util/concurrent/TransferQueue",
      "java/util/concurrent/BlockingDeque",
      "java/util/concurrent/ConcurrentMap",
      "java/util/concurrent/ConcurrentNavigableMap",
      "java/util/concurrent/LinkedBlockingQueue",
      "java/util/concurrent/ArrayBlockingQueue",
      "java/util/concurrent/PriorityBlockingQueue",
      "java/util/concurrent/DelayQueue",
      "java/util/concurrent/SynchronousQueue",
      "java/util/concurrent/LinkedBlockingDeque",
      "java/util/concurrent/LinkedTransferQueue",
      "java/util/concurrent/CopyOnWriteArrayList",
      "java/util/concurrent/CopyOnWriteArraySet",
      "java/util/concurrent/ConcurrentSkipListSet",
      "java/util/concurrent/ConcurrentHashMap",
      "java/util/concurrent/ConcurrentSkipListMap",

      "java/util/Collection",
      "java/util/List",
      "java/util/Set",
      "java/util/SortedSet",
      "java/util/NavigableSet",
      "java/util/Queue",
      "java/util/concurrent/BlockingQueue",
      "java/util/concurrent/TransferQueue",
      "java/util/Deque",
      "java/util/concurrent/BlockingDeque",
      "java/util/Map",
      "java/util/SortedMap",
      "java/util/NavigableMap",
      "java/util/concurrent/ConcurrentMap",
      "java/util/concurrent/ConcurrentNavigableMap",
      "java/util/Iterator",
      "java/util/ListIterator",
  };

  /**
   * Package-private and takes no arguments, so the seed list is the only input.
   */
  CollectionHierarchyBuilder() {
    super(COLLECTION_TYPES);
  }
}
