/*
 * Undoes the gzip and deflate layers named in a Content-Encoding header. The body is returned as
 * it is when the header is null or lists any other encoding.
 */
package com.talnolio.xrebel.util;

import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class HttpBodyDecoder {

  public static byte[] decompress(byte[] data, String contentEncoding) throws IOException {
    String[] encodings = StringUtils.split(contentEncoding, " \t,\"'");
    if (encodings == null || data == null)
      return data;

    // iterate backwards, if not contain methods we support stop and return
    List<String> list = Arrays.asList(encodings);
    // Encodings are listed in the order they were applied, so they are undone last-first: "gzip,
    // deflate" is inflated first and then ungzipped.
    Collections.reverse(list);
    // Every entry is checked before any layer is decoded, so an unknown encoding never leaves a
    // half-decoded result.
    for (String s : list) {
      if (!isGzip(s) && !isDeflate(s))
        return data;
    }

    byte[] result = data;
    for (String s : list) {
      if (isGzip(s)) {
        result = ungzip(result);
      } else {
        // Only gzip and deflate entries reach this loop, so every entry that is not gzip is
        // deflate.
        result = inflate(result);
      }
    }

    return result;
  }

  private static boolean isGzip(String encoding) {
    return StringUtils.equalsIgnoreCase(encoding, "gzip");
  }

  private static boolean isDeflate(String encoding) {
    return StringUtils.equalsIgnoreCase(encoding, "deflate");
  }

  private static byte[] ungzip(byte[] data) throws IOException {
    InputStream is = new GZIPInputStream(new ByteArrayInputStream(data));
    try {
      return IOUtils.toByteArray(is);
    } finally {
      is.close();
    }
  }

  private static byte[] inflate(byte[] data) throws IOException {
    try {
      return inflate(data, false);
    } catch (IOException ex) {
      // A deflate body may come with or without the zlib header, so the wrapped form is tried
      // first and raw deflate (nowrap) is used only if that throws.
      return inflate(data, true);
    }
  }

  private static byte[] inflate(byte[] data, boolean nowrap) throws IOException {
    Inflater inflater = new Inflater(nowrap);
    InputStream is = new InflaterInputStream(new ByteArrayInputStream(data), inflater);
    try {
      return IOUtils.toByteArray(is);
    } finally {
      is.close();
      // Frees the Inflater's native memory; closing the stream does not end an Inflater that was
      // passed in to it.
      inflater.end();
    }
  }

}
