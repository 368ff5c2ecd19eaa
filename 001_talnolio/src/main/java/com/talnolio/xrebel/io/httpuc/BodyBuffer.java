package com.talnolio.xrebel.io.httpuc;

import java.io.ByteArrayOutputStream;

/**
 * Keeps the first maxLength bytes of a body and counts all of them. Whatever does not fit marks
 * the buffer as overflowed.
 */
public class BodyBuffer {

  private final int maxLength;
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  private long length;
  private boolean overflow;

  public BodyBuffer(int maxLength) {
    this.maxLength = maxLength;
  }

  public synchronized void append(byte[] data) {
    if (data == null) {
      return;
    }
    length += data.length;
    int room = maxLength - bytes.size();
    if (data.length > room) {
      overflow = true;
    }
    if (room > 0) {
      bytes.write(data, 0, Math.min(room, data.length));
    }
  }

  /**
   * Null while nothing was appended, so an exchange without a body shows none.
   */
  public synchronized byte[] getBytes() {
    return length == 0 ? null : bytes.toByteArray();
  }

  public synchronized long length() {
    return length;
  }

  public synchronized boolean isOverflow() {
    return overflow;
  }
}
