package com.talnolio.xrebel.sdk.io.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies what is read from a response body into the recorded request. The end of the stream or
 * its close marks the request as done, once.
 */
public class InputStreamWrapper extends FilterInputStream {

  private final XrIoHttpRequest request;
  private boolean done;

  public InputStreamWrapper(InputStream in, XrIoHttpRequest request) {
    super(in);
    this.request = request;
  }

  /**
   * message is the response whose body the stream reads. Without a recorded request linked to it
   * the stream is returned as it is.
   */
  public static InputStream wrapHttpCore4(InputStream in, Object message) {
    if (in == null || !(message instanceof XrIoHttpResponse)) {
      return in;
    }
    XrIoHttpRequest request = ((XrIoHttpResponse) message).__xr__request();
    return request == null ? in : new InputStreamWrapper(in, request);
  }

  @Override
  public int read() throws IOException {
    int b = super.read();
    if (b < 0) {
      done();
    } else {
      request.__xr__setResponseBody(new byte[]{(byte) b});
    }
    return b;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int read = super.read(b, off, len);
    if (read < 0) {
      done();
    } else if (read > 0) {
      byte[] part = new byte[read];
      System.arraycopy(b, off, part, 0, read);
      request.__xr__setResponseBody(part);
    }
    return read;
  }

  @Override
  public void close() throws IOException {
    try {
      super.close();
    } finally {
      done();
    }
  }

  private void done() {
    if (!done) {
      done = true;
      request.__xr__done();
    }
  }
}
