package com.talnolio.xrebel.sdk.http;

import com.talnolio.xrebel.http.InjectionListener;

import java.nio.charset.StandardCharsets;

/**
 * Adds content to an HTML response as it is written: the patched output streams and writers hand
 * each write here and write the returned data instead when it is not null. The content goes before
 * the first closing body tag found within one write. The listener learns once whether content was
 * injected (true) or a write went out while injection was disabled (false).
 */
public class InjectionManager {

  private static final String MARKER = "</body>";

  private volatile String content;
  private final InjectionListener listener;
  private final boolean injectionOption;

  private volatile boolean enabled;
  private volatile boolean injected;
  private volatile boolean decided;
  private volatile boolean writeCalled;
  private volatile boolean charMode;
  private int contentLength;
  private int contentLengthUtf8;

  /**
   * @param injectionOption whether injection may happen at all for this response
   */
  public InjectionManager(String content, InjectionListener listener, boolean injectionOption) {
    this.content = content;
    this.listener = listener;
    this.injectionOption = injectionOption;
  }

  public void enable() {
    enabled = true;
  }

  public void disable() {
    enabled = false;
  }

  public boolean isDisabled() {
    return !enabled;
  }

  public boolean writeWasCalled() {
    return writeCalled;
  }

  public boolean isCharMode() {
    return charMode;
  }

  /**
   * Bytes (or chars) the application has written so far.
   */
  public synchronized int getContentLength() {
    return contentLength;
  }

  /**
   * The UTF-8 size of what the application has written so far.
   */
  public synchronized int getContentLengthUtf8() {
    return contentLengthUtf8;
  }

  public void updateInjection(String content) {
    this.content = content;
  }

  public byte[] write(int b) {
    return write(new byte[] {(byte) b}, 0, 1);
  }

  public byte[] write(byte[] b) {
    return write(b, 0, b.length);
  }

  public byte[] write(byte[] b, int off, int len) {
    count(len, len, false);
    String text = new String(b, off, len, StandardCharsets.ISO_8859_1);
    String result = inject(text);
    if (result == null) {
      return null;
    }
    // the original bytes are kept as they were; only the content is encoded as UTF-8
    int markerAt = indexOfMarker(text);
    byte[] added = content.getBytes(StandardCharsets.UTF_8);
    byte[] out = new byte[len + added.length];
    System.arraycopy(b, off, out, 0, markerAt);
    System.arraycopy(added, 0, out, markerAt, added.length);
    System.arraycopy(b, off + markerAt, out, markerAt + added.length, len - markerAt);
    return out;
  }

  public char[] writeChar(int c) {
    return write(new char[] {(char) c}, 0, 1);
  }

  public char[] write(char[] c, int off, int len) {
    String result = write(new String(c, off, len), 0, len);
    return result != null ? result.toCharArray() : null;
  }

  public String write(String s, int off, int len) {
    String text = s.substring(off, off + len);
    count(len, text.getBytes(StandardCharsets.UTF_8).length, true);
    return inject(text);
  }

  private synchronized void count(int length, int utf8Length, boolean chars) {
    writeCalled = true;
    charMode = chars;
    contentLength += length;
    contentLengthUtf8 += utf8Length;
  }

  private static int indexOfMarker(String text) {
    return text.toLowerCase().indexOf(MARKER);
  }

  /**
   * @return the text with the content added, or null to write the original
   */
  private String inject(String text) {
    if (injected) {
      return null;
    }
    if (!enabled || !injectionOption) {
      if (!decided) {
        decided = true;
        listener.onChange(false);
      }
      return null;
    }
    int markerAt = indexOfMarker(text);
    if (markerAt < 0) {
      return null;
    }
    injected = true;
    decided = true;
    // the listener may update the content (e.g. with a nonce) before it is written
    listener.onChange(true);
    return text.substring(0, markerAt) + content + text.substring(markerAt);
  }
}
