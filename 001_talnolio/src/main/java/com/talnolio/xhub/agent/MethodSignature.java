/*
 * Key for a method made of its name and the parameter part of a JVM descriptor, with the return
 * type removed. Two methods differing only in return type compare equal. equals and hashCode both
 * use name and descriptor.
 */
package com.talnolio.xhub.agent;

public class MethodSignature {

  final String name;
  final String descriptor;

  public MethodSignature(String name, String descriptor) {
    super();
    this.name = name;
    // remove return type from descriptor
    int index = descriptor.indexOf(')');
    // For example, (Ljava/lang/String;I)V is stored as (Ljava/lang/String;I). A string without a
    // closing parenthesis is kept whole.
    if (index > -1) {
      this.descriptor = descriptor.substring(0, index + 1);
    } else {
      this.descriptor = descriptor;
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((descriptor == null) ? 0 : descriptor.hashCode());
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MethodSignature other = (MethodSignature) obj;
    if (descriptor == null) {
      if (other.descriptor != null)
        return false;
    } else if (!descriptor.equals(other.descriptor))
      return false;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    return true;
  }

  @Override
  public String toString() {
    // Prints name and descriptor joined, for example run(I).
    return name + descriptor;
  }
}
