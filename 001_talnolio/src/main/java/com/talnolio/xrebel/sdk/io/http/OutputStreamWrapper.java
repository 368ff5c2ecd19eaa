package com.talnolio.xrebel.sdk.io.http;

import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4CoreModule;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies what is written to a request body into the recorded request.
 */
public class OutputStreamWrapper extends FilterOutputStream {

  private final XrIoHttpRequest request;

  public OutputStreamWrapper(OutputStream out, XrIoHttpRequest request) {
    super(out);
    this.request = request;
  }

  /**
   * message is the request whose body is written; loader is the one that holds the client's
   * classes. Without a recorded request the stream is returned as it is.
   */
  public static OutputStream wrapHttpCore4(OutputStream out, Object message, ClassLoader loader) {
    if (out == null) {
      return null;
    }
    XrIoHttpRequest request = HttpCore4CoreModule.getHttpCore4Module(loader).getWrapper(message);
    return request == null ? out : new OutputStreamWrapper(out, request);
  }

  @Override
  public void write(int b) throws IOException {
    out.write(b);
    request.__xr__setRequestBody(new byte[]{(byte) b});
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
    if (len > 0) {
      byte[] part = new byte[len];
      System.arraycopy(b, off, part, 0, len);
      request.__xr__setRequestBody(part);
    }
  }
}
