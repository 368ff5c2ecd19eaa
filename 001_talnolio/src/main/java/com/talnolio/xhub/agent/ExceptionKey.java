/*
 * Value key for an exception bucket, made of the exception class plus the class, method, file and
 * line of its top stack frame. The fields are final, so a key's equality and hash cannot change
 * while it sits in a hash map.
 */
package com.talnolio.xhub.agent;

public class ExceptionKey {

  public final String exceptionClass;
  
  public final String frameClass;

  public final String frameMethod;

  public final String frameFile;

  public final int frameLine;

  public ExceptionKey(String exceptionClass, String frameClass, String frameMethod, String frameFile, int frameLine) {
    this.exceptionClass = exceptionClass;
    this.frameClass = frameClass;
    this.frameMethod = frameMethod;
    this.frameFile = frameFile;
    this.frameLine = frameLine;
  }

  @Override
  public int hashCode() {
    // Folds the five fields with multiplier 31 in the order that equals compares them, counting a
    // null string as 0, so keys that are equal also hash alike.
    final int prime = 31;
    int result = 1;
    result = prime * result + (exceptionClass == null ? 0 : exceptionClass.hashCode());
    result = prime * result + (frameClass == null ? 0 : frameClass.hashCode());
    result = prime * result + (frameMethod == null ? 0 : frameMethod.hashCode());
    result = prime * result + (frameFile == null ? 0 : frameFile.hashCode());
    result = prime * result + frameLine;
    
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
    ExceptionKey other = (ExceptionKey) obj;

    // A string field matches only if both sides are null or both are equal, so two keys built
    // without a stack frame (frame fields null, line -1) are equal when their exception classes
    // match.
    if (exceptionClass == null) {
      if (other.exceptionClass != null)
        return false;
    } else if (!exceptionClass.equals(other.exceptionClass)) {
      return false;
    }
    
    if (frameClass == null) {
      if (other.frameClass != null)
        return false;
    } else if (!frameClass.equals(other.frameClass)) {
      return false;
    }

    if (frameMethod == null) {
      if (other.frameMethod != null)
        return false;
    } else if (!frameMethod.equals(other.frameMethod)) {
      return false;
    }

    if (frameFile == null) {
      if (other.frameFile != null)
        return false;
    } else if (!frameFile.equals(other.frameFile))
      return false;

    if (frameLine != other.frameLine) {
      return false;
    }

    return true;
  }


}
