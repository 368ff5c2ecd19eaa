/*
 * Records an ORM-level operation as an IOQuery in one of three shapes: a query string with a
 * trace, a MethodCall, or a FetchPersistentCollection, with the unused shapes left null. Every
 * constructor passes a duration of 0 and an empty driver name. Equality combines class name,
 * method name, title, method call and collection fetch, so timestamp, stack, duration and body
 * have no effect on it.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.List;

public class OrmIOQuery extends IOQuery {
  public final String className;
  public final String methodName;
  public final MethodCall methodCall;
  public final FetchPersistentCollection fetchPersistentCollection;

  /**
   * The query becomes the title, trimmed by IOQuery, and the trace becomes the body. The body
   * takes no part in equals, so two queries that differ only in trace compare equal.
   */
  public OrmIOQuery(IOEvent.EventType type, long time, String query, String trace, String className, String methodName, StackSnapshot snapshot) {
     super(type, time, 0L, query, trace, snapshot, "");

     this.methodCall = null;
     this.fetchPersistentCollection = null;
     this.className = className;
     this.methodName = methodName;
  }

  /**
   * The title is null here, so equality rests on the method call together with the class and
   * method names.
   */
  public OrmIOQuery(IOEvent.EventType type, long time, MethodCall methodCall, String className, String methodName, StackSnapshot snapshot) {
     super(type, time, 0L, null, null, snapshot, "");

     this.methodCall = methodCall;
     this.fetchPersistentCollection = null;
     this.className = className;
     this.methodName = methodName;
  }

  /**
   * The title is also null here, so two fetches with the same entity class, role, class name and
   * method name compare equal.
   */
  public OrmIOQuery(IOEvent.EventType type, long time, FetchPersistentCollection fetchPersistentCollection, String className, String methodName, StackSnapshot snapshot) {
    super(type, time, 0L, null, null, snapshot, "");

    this.methodCall = null;
    this.fetchPersistentCollection = fetchPersistentCollection;
    this.className = className;
    this.methodName = methodName;
  }

  /**
   * Equality uses the target class, target method and entity class, and ignores parameters. The
   * target class and method must be non-null or equals and hashCode throw NullPointerException,
   * while the entity class may be null.
   */
  public static class MethodCall {
    public final Class<?> targetClass;
    public final String targetMethod;
    public final List<String> parameters;
    public final Class<?> entityClass;

    public MethodCall(Class<?> targetClass, String targetMethod, List<String> parameters, Class<?> entityClass) {
      this.targetClass = targetClass;
      this.targetMethod = targetMethod;
      this.parameters = parameters;
      this.entityClass = entityClass;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o != null && getClass() == o.getClass())) return false;

      MethodCall that = (MethodCall) o;
      if (!targetClass.equals(that.targetClass)) return false;
      if (!targetMethod.equals(that.targetMethod)) return false;
      if (entityClass != null ? !entityClass.equals(that.entityClass) : that.entityClass != null) return false;
      return true;
    }

    @Override
    public int hashCode() {
      int result = targetClass.hashCode();
      result = 31 * result + targetMethod.hashCode();
      result = 31 * result + (entityClass != null ? entityClass.hashCode() : 0);
      return result;
    }
  }

  /**
   * Compares entity class and role with null-tolerant checks, and the role in turn compares by
   * entity class and name.
   */
  public static class FetchPersistentCollection {
    public final Class<?> entityClass;
    public final CollectionRole role;

    public FetchPersistentCollection(Class<?> entityClass, CollectionRole role) {
      this.entityClass = entityClass;
      this.role = role;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o != null && getClass() == o.getClass())) return false;

      FetchPersistentCollection that = (FetchPersistentCollection) o;
      if (entityClass != null ? !entityClass.equals(that.entityClass) : that.entityClass != null) return false;
      if (role != null ? !role.equals(that.role) : that.role != null) return false;
      return true;
    }

    @Override
    public int hashCode() {
      int result = entityClass != null ? entityClass.hashCode() : 0;
      result = 31 * result + (role != null ? role.hashCode() : 0);
      return result;
    }
  }

  /**
   * Both fields may be null, and two roles with null entity class and null name compare equal.
   */
  public static class CollectionRole {
    public final Class<?> entityClass;
    public final String name;

    public CollectionRole(Class<?> entityClass, String name) {
      this.entityClass = entityClass;
      this.name = name;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o != null && getClass() == o.getClass())) return false;

      CollectionRole that = (CollectionRole) o;
      if (entityClass != null ? !entityClass.equals(that.entityClass) : that.entityClass != null) return false;
      if (name != null ? !name.equals(that.name) : that.name != null) return false;
      return true;
    }

    @Override
    public int hashCode() {
      int result = entityClass != null ? entityClass.hashCode() : 0;
      result = 31 * result + (name != null ? name.hashCode() : 0);
      return result;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o != null && getClass() == o.getClass())) return false;

    OrmIOQuery ormQuery = (OrmIOQuery) o;

    // className and methodName must be non-null on this object, or these lines throw
    // NullPointerException. A null on the other object just yields false.
    if (!className.equals(ormQuery.className)) return false;
    if (!methodName.equals(ormQuery.methodName)) return false;
    
    if (title != null ? !title.equals(ormQuery.title) : ormQuery.title != null) return false;
    if (methodCall != null ? !methodCall.equals(ormQuery.methodCall) : ormQuery.methodCall != null) return false;
    if (fetchPersistentCollection != null ? !fetchPersistentCollection.equals(ormQuery.fetchPersistentCollection) : ormQuery.fetchPersistentCollection != null) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // The fields are mixed in a different order than equals checks them, but all five are the same
    // fields, so equal objects still get equal hashes.
    int result = className.hashCode();
    result = 31 * result + methodName.hashCode();
    result = 31 * result + (methodCall != null ? methodCall.hashCode() : 0);
    result = 31 * result + (title != null ? title.hashCode() : 0);
    result = 31 * result + (fetchPersistentCollection != null ? fetchPersistentCollection.hashCode() : 0);
    return result;
  }
}
