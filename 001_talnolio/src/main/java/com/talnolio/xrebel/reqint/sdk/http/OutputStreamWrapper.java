package com.talnolio.xrebel.reqint.sdk.http;

import com.talnolio.xrebel.sdk.http.InjectionManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps a response stream the container does not patch itself (such as a gzip stream), so that its
 * writes pass through the InjectionManager once one is set. Without a manager, or when the manager
 * returns null, the original data is written.
 */
public class OutputStreamWrapper extends OutputStream implements RebelOutputStream {

  private final OutputStream out;
  private volatile InjectionManager injectionManager;

  public OutputStreamWrapper(OutputStream out) {
    this.out = out;
  }

  @Override
  public void __xr__setInjectionManager(InjectionManager injectionManager) {
    this.injectionManager = injectionManager;
  }

  @Override
  public void write(int b) throws IOException {
    byte[] replaced = injectionManager != null ? injectionManager.write(b) : null;
    if (replaced != null) {
      out.write(replaced);
    } else {
      out.write(b);
    }
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    byte[] replaced = injectionManager != null ? injectionManager.write(b, off, len) : null;
    if (replaced != null) {
      out.write(replaced);
    } else {
      out.write(b, off, len);
    }
  }

  @Override
  public void flush() throws IOException {
    out.flush();
  }

  @Override
  public void close() throws IOException {
    out.close();
  }
}
