/*
 * Casts the container's stream and returns a decorator that passes every read on to it and writes
 * the bytes actually returned to the copy stream. Every other method delegates unchanged.
 */
package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.reqint.sdk.ServletInputStreamFactory;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps the container's servlet input stream so that every byte the application reads is also
 * written to a copy.
 */
public class ServletInputStreamFactoryImpl implements ServletInputStreamFactory {

  @Override
  public Object wrap(Object servletInputStream, OutputStream copy) {
    // The argument must be a ServletInputStream, or the cast throws ClassCastException.
    return new CopyingServletInputStream((ServletInputStream) servletInputStream, copy);
  }

  private static class CopyingServletInputStream extends ServletInputStream {
    private final ServletInputStream in;
    private final OutputStream copy;

    CopyingServletInputStream(ServletInputStream in, OutputStream copy) {
      this.in = in;
      this.copy = copy;
    }

    @Override
    public int read() throws IOException {
      // End of stream (-1) is returned but not written to the copy.
      int b = in.read();
      if (b >= 0) {
        copy.write(b);
      }
      return b;
    }

    /**
     * Only the n bytes actually read, from off, are copied; 0 or -1 copies nothing.
     * InputStream.skip reads through this method, so skipped bytes are copied too.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      int n = in.read(b, off, len);
      if (n > 0) {
        copy.write(b, off, n);
      }
      return n;
    }

    @Override
    public int available() throws IOException {
      return in.available();
    }

    @Override
    public void close() throws IOException {
      // Only the container stream is closed; the copy stream is left open.
      in.close();
    }

    @Override
    public boolean isFinished() {
      return in.isFinished();
    }

    @Override
    public boolean isReady() {
      return in.isReady();
    }

    @Override
    public void setReadListener(ReadListener readListener) {
      in.setReadListener(readListener);
    }
  }
}
