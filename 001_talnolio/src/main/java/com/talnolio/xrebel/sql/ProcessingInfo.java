package com.talnolio.xrebel.sql;

public class ProcessingInfo {
  /**
   * Direct field access skips the lock. Threads sharing an instance should use getState and
   * setState.
   */
  public int state;
  private Exception error;

  public ProcessingInfo(int state) {
    this.state = state;
  }

  public ProcessingInfo() {
    this(0);
  }

  public synchronized void setState(int state) {
    this.state = state;
  }

  public synchronized int getState() {
    return state;
  }

  public synchronized void setError(Exception error) {
    this.error = error;
  }

  /**
   * The count the event reports: rows read from a result set or rows changed by an update.
   */
  public synchronized int describe() {
    return state;
  }
}
