/*
 * Records one Java RMI operation as an IOQuery, either a remote object lookup or a remote method
 * invocation. Each constructor fills one of lookup or invocation and leaves the other null. Both
 * take timing from the TimeMeasurement, pass a null title and body, and fix the driver name to
 * "java.rmi". Equality uses the endpoint, object reference, lookup and invocation, all compared
 * null-tolerantly. Timing, stack and exception take no part, so repeated identical calls compare
 * equal.
 */
package com.talnolio.xrebel.sdk.io;

import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.List;

public final class RmiIOQuery extends IOQuery {
  public final String endpoint;
  public final String remoteObjectReference;
  public final RemoteObjectLookup lookup;
  public final RemoteObjectInvocation invocation;

  public RmiIOQuery(TimeMeasurement time, String url, String name, RemoteObjectLookup lookup, StackSnapshot stack, Exception exception) {
    // With a null title, the inherited toString returns null for every RMI query.
    super(IOEvent.EventType.rmi, time.startTimeInMillis, time.durationInNanos, null, null, stack, "java.rmi");

    this.endpoint = url;
    this.remoteObjectReference = name;
    this.lookup = lookup;
    this.invocation = null;
    // The exception may be null for a call that completed normally; IOQuery stores it without
    // checking.
    this.exception = exception;
  }

  public RmiIOQuery(TimeMeasurement time, String url, String name, RemoteObjectInvocation invocation, StackSnapshot stack, Exception exception) {
    super(IOEvent.EventType.rmi, time.startTimeInMillis, time.durationInNanos, null, null, stack, "java.rmi");

    this.endpoint = url;
    this.remoteObjectReference = name;
    // The invocation form leaves lookup null, so a lookup and an invocation on the same endpoint
    // and name never compare equal.
    this.lookup = null;
    this.invocation = invocation;
    this.exception = exception;
  }

  /**
   * Equality covers the name and the interface list. The list comparison is order-sensitive, so
   * the same interfaces in a different order do not match.
   */
  public static class RemoteObjectLookup {
    public final String name;
    public final List<String> interfaces;

    public RemoteObjectLookup(String name, List<String> interfaces) {
      this.name = name;
      this.interfaces = interfaces;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o != null && getClass() == o.getClass())) return false;

      RemoteObjectLookup that = (RemoteObjectLookup) o;
      if (name != null ? !name.equals(that.name) : that.name != null) return false;
      if (interfaces != null ? !interfaces.equals(that.interfaces) : that.interfaces != null) return false;
      return true;
    }

    @Override
    public int hashCode() {
      int result = name != null ? name.hashCode() : 0;
      result = 31 * result + (interfaces != null ? interfaces.hashCode() : 0);
      return result;
    }
  }

  /**
   * Equality uses only the target class and method. Parameters and return value are ignored, so
   * calls with different arguments or results compare equal.
   */
  public static class RemoteObjectInvocation {
    public final String targetClass;
    public final String targetMethod;
    public final List<String> parameters;
    public final String returnValue;

    public RemoteObjectInvocation(String targetClass, String targetMethod, List<String> parameters, String returnValue) {
      this.targetClass = targetClass;
      this.targetMethod = targetMethod;
      this.parameters = parameters;
      this.returnValue = returnValue;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o != null && getClass() == o.getClass())) return false;

      RemoteObjectInvocation that = (RemoteObjectInvocation) o;
      if (targetClass != null ? !targetClass.equals(that.targetClass) : that.targetClass != null) return false;
      if (targetMethod != null ? !targetMethod.equals(that.targetMethod) : that.targetMethod != null) return false;
      return true;
    }

    @Override
    public int hashCode() {
      int result = targetClass != null ? targetClass.hashCode() : 0;
      result = 31 * result + (targetMethod != null ? targetMethod.hashCode() : 0);
      return result;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o != null && getClass() == o.getClass())) return false;

    RmiIOQuery that = (RmiIOQuery) o;
    if (endpoint != null ? !endpoint.equals(that.endpoint) : that.endpoint != null) return false;
    if (remoteObjectReference != null ? !remoteObjectReference.equals(that.remoteObjectReference) : that.remoteObjectReference != null) return false;
    if (lookup != null ? !lookup.equals(that.lookup) : that.lookup != null) return false;
    if (invocation != null ? !invocation.equals(that.invocation) : that.invocation != null) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Example: endpoint null, reference r, lookup null and invocation i give 0, then h(r), then 31
    // * h(r), then 31 * 31 * h(r) + h(i), which is 961 * h(r) + h(i).
    int result = endpoint != null ? endpoint.hashCode() : 0;
    result = 31 * result + (remoteObjectReference != null ? remoteObjectReference.hashCode() : 0);
    result = 31 * result + (lookup != null ? lookup.hashCode() : 0);
    result = 31 * result + (invocation != null ? invocation.hashCode() : 0);
    return result;
  }
}
