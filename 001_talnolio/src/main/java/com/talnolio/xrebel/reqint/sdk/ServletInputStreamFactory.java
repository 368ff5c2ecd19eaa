package com.talnolio.xrebel.reqint.sdk;

import java.io.OutputStream;

/**
 * Builds servlet input streams; implemented by the servlet plug-in, which sees the servlet API of
 * the application's class loader.
 */
public interface ServletInputStreamFactory {

  /**
   * @return a servlet input stream that reads from the given one and writes every byte read to copy
   */
  Object wrap(Object servletInputStream, OutputStream copy);
}
