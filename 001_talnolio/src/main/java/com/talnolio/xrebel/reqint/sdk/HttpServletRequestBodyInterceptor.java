/*
 * Chains after an earlier interceptor and wraps whatever that one hands out. For a stream it looks
 * up a factory registered for the stream's class loader or one of its parents, then has it wrap
 * the stream so read bytes also pass into a LimitedCopy of the request data. For a reader it
 * substitutes a CopyingReader that fills a CharBuffer in the request data. The last stream and
 * reader and their wrappers are remembered, so repeated calls with the same object return the same
 * wrapper instead of stacking copies. Both public methods lock the instance, which guards those
 * four fields.
 */
package com.talnolio.xrebel.reqint.sdk;

import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.http.HttpServletRequestInterceptor;
import com.talnolio.xrebel.util.ContentConverterUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.CharBuffer;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Copies up to the configured number of characters of the request body, as the application
 * reads it, into the current request's data. Only text bodies are copied: of any other body the
 * data keeps its length alone. The stream copy needs the servlet plug-in's factory for the
 * application's class loader; the reader copy does not.
 */
public class HttpServletRequestBodyInterceptor implements HttpServletRequestInterceptor {

  /**
   * Weak keys let a class loader be collected after a factory is registered; every access locks
   * the map because WeakHashMap is not synchronized.
   */
  private static final Map<ClassLoader, ServletInputStreamFactory> factories = new WeakHashMap<>();

  private final RequestInfoManager requestInfoManager;
  private final HttpServletRequestInterceptor previous;
  private final int maxLength;

  private Object lastStream;
  private Object lastWrappedStream;
  private Object lastReader;
  private Object lastWrappedReader;

  public HttpServletRequestBodyInterceptor(RequestInfoManager requestInfoManager, HttpServletRequestInterceptor previous, int maxLength) {
    this.requestInfoManager = requestInfoManager;
    this.previous = previous;
    this.maxLength = maxLength;
  }

  public static void addServletInputStreamWrapper(ClassLoader cl, ServletInputStreamFactory factory) {
    synchronized (factories) {
      // A second registration for the same loader replaces the first.
      factories.put(cl, factory);
    }
  }

  private static ServletInputStreamFactory findFactory(Object stream) {
    synchronized (factories) {
      // The walk climbs from the stream's own loader through its parents, so a factory registered
      // for a parent serves its children; a class from the bootstrap loader (null) finds none.
      for (ClassLoader cl = stream.getClass().getClassLoader(); cl != null; cl = cl.getParent()) {
        ServletInputStreamFactory factory = factories.get(cl);
        if (factory != null) {
          return factory;
        }
      }
    }
    return null;
  }

  @Override
  public synchronized Object getInputStream(Object stream) {
    // The earlier interceptor runs first so that this one wraps its result.
    Object result = previous != null ? previous.getInputStream(stream) : stream;
    if (result == null) {
      return null;
    }
    // the same stream asked for again gets the same copy
    if (result == lastStream) {
      return lastWrappedStream;
    }
    HttpRequestData data = requestInfoManager.getCurrentRequest(HttpRequestData.class);
    ServletInputStreamFactory factory = findFactory(result);
    // If any of the three is missing, the stream goes back unwrapped, so bytes are copied only
    // with current request data, a factory and a text content type.
    if (data == null || factory == null || !ContentConverterUtils.isTextType(data.requestContentType)) {
      return result;
    }
    // An existing buffer is reused, so a second stream for the same request appends to the bytes
    // already held.
    if (data.inputBody == null) {
      data.inputBody = new ByteArrayOutputStream();
    }
    lastStream = result;
    // a character is at most 4 bytes: the data cuts the decoded body at maxLength characters
    data.inputBodyMaxLength = maxLength;
    // Example: maxLength 1000 caps the byte copy at 4000. The long product and min keep a large
    // maxLength from overflowing int, and maxLength 0 gives a cap of 0, which wraps the stream but
    // copies nothing.
    lastWrappedStream = factory.wrap(result, new LimitedCopy(data.inputBody, (int) Math.min(4L * maxLength, Integer.MAX_VALUE)));
    return lastWrappedStream;
  }

  @Override
  public synchronized Object getReader(Object reader) {
    Object result = previous != null ? previous.getReader(reader) : reader;
    // CopyingReader extends BufferedReader, so only a BufferedReader result can be replaced by it.
    if (!(result instanceof BufferedReader)) {
      return result;
    }
    if (result == lastReader) {
      return lastWrappedReader;
    }
    HttpRequestData data = requestInfoManager.getCurrentRequest(HttpRequestData.class);
    // CharBuffer.allocate rejects a negative size and a size of 0 holds nothing, so without a
    // positive maxLength the reader is not wrapped.
    if (data == null || maxLength <= 0 || !ContentConverterUtils.isTextType(data.requestContentType)) {
      return result;
    }
    // The buffer belongs to the request data, so a later reader for the same request keeps filling
    // it until maxLength characters are held.
    if (data.inputBodyBuffer == null) {
      data.inputBodyBuffer = CharBuffer.allocate(maxLength);
    }
    lastReader = result;
    lastWrappedReader = new CopyingReader((BufferedReader) result, data.inputBodyBuffer);
    return lastWrappedReader;
  }

  /**
   * Keeps the first max bytes written to it.
   */
  private static class LimitedCopy extends OutputStream {
    private final ByteArrayOutputStream target;
    private final int max;

    LimitedCopy(ByteArrayOutputStream target, int max) {
      this.target = target;
      this.max = max;
    }

    @Override
    public void write(int b) {
      // Once max bytes are held, further bytes are dropped from the copy; the application's own
      // stream is not affected.
      if (target.size() < max) {
        target.write(b);
      }
    }

    @Override
    public void write(byte[] b, int off, int len) {
      // Example: with max 10 and 8 bytes held, a 5-byte write keeps 2; with no room left the whole
      // write is dropped.
      int room = max - target.size();
      if (room > 0) {
        target.write(b, off, Math.min(room, len));
      }
    }
  }

  /**
   * Reads through the application's reader and keeps what fits in the buffer.
   */
  private static class CopyingReader extends BufferedReader {
    private final BufferedReader reader;
    private final CharBuffer copy;

    CopyingReader(BufferedReader reader, CharBuffer copy) {
      // Every method overridden here reads the wrapped reader directly, so the superclass is given
      // only a one-char buffer.
      super(reader, 1);
      this.reader = reader;
      this.copy = copy;
    }

    private void keep(char[] chars, int off, int len) {
      synchronized (copy) {
        // The copy is cut to the remaining room, so a full buffer drops further characters instead
        // of throwing; locking the buffer covers readers of the same request that share it.
        copy.put(chars, off, Math.min(len, copy.remaining()));
      }
    }

    @Override
    public int read() throws IOException {
      int c = reader.read();
      if (c >= 0) {
        keep(new char[] {(char) c}, 0, 1);
      }
      return c;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
      int n = reader.read(cbuf, off, len);
      if (n > 0) {
        keep(cbuf, off, n);
      }
      return n;
    }

    @Override
    public String readLine() throws IOException {
      // read through read() so that the copy keeps the line end the application read, if any
      StringBuilder line = new StringBuilder();
      int c;
      // Every character, including the line end that stops the loop, goes through read() and so
      // into the copy.
      while ((c = read()) >= 0 && c != '\n' && c != '\r') {
        line.append((char) c);
      }
      // For "\r\n" the '\r' is already copied; the '\n' is consumed and copied here, while any
      // other character is pushed back with mark and reset on the wrapped reader.
      if (c == '\r') {
        reader.mark(1);
        if (reader.read() == '\n') {
          keep(new char[] {'\n'}, 0, 1);
        } else {
          reader.reset();
        }
      }
      // null comes back only at end of stream with nothing read, e.g. "ab" then end of stream
      // returns "ab" and the next call returns null.
      return c < 0 && line.length() == 0 ? null : line.toString();
    }

    @Override
    public boolean ready() throws IOException {
      return reader.ready();
    }

    @Override
    public void close() throws IOException {
      reader.close();
    }

    @Override
    public long skip(long n) throws IOException {
      // Skipped characters bypass the copy.
      return reader.skip(n);
    }

    @Override
    public boolean markSupported() {
      // Passing mark and reset through would let characters read again after a reset be copied
      // twice, so both are refused.
      return false;
    }

    @Override
    public void mark(int readAheadLimit) throws IOException {
      throw new IOException("mark not supported");
    }

    @Override
    public void reset() throws IOException {
      throw new IOException("reset not supported");
    }
  }
}
