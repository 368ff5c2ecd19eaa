/*
 * Helpers that drain an InputStream into a Writer or a byte array and always close the input
 * quietly in a finally block, even when copying throws. The Writer stays open.
 */
package com.talnolio.xrebel.sdk.util;

import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

public class IoUtil {

  public static void copyAndClose(InputStream in, Writer out) throws IOException {
    try {
      IOUtils.copy(in, out);
    }
    finally {
      IOUtils.closeQuietly(in);
    }
   }

  public static byte[] toByteArrayAndClose(InputStream in) throws IOException {
    try {
      return IOUtils.toByteArray(in);
    }
    finally {
      IOUtils.closeQuietly(in);
    }
  }

}
