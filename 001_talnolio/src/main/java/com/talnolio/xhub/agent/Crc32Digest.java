/*
 * Builds a CRC32 over strings, byte arrays and streams in any order, with each update chaining on
 * the same instance, and prints the running value as lowercase hex.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class Crc32Digest {

  private final Checksum checksum;

  public Crc32Digest() {
    this.checksum = new CRC32();
  }

  public static String compute(InputStream in) throws IOException {
    return new Crc32Digest().updateFrom(in).toString();
  }

  public Crc32Digest update(final String input) throws UnsupportedEncodingException {
    // Strings are hashed as their UTF-8 bytes.
    return update(input.getBytes("UTF-8"));
  }

  public Crc32Digest update(final byte[] bytes) {
    checksum.update(bytes, 0, bytes.length);
    return this;
  }

  public Crc32Digest updateFrom(final InputStream in) throws IOException {
    try {
      // Reads in 1 MiB chunks and feeds in only the count actually read; the stream is closed even
      // if reading fails.
      final byte[] bytes = new byte[1024 * 1024];
      int count;
      while ((count = in.read(bytes, 0, bytes.length)) > -1) {
        this.checksum.update(bytes, 0, count);
      }
      return this;
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  @Override
  public String toString() {
    // No zero padding, so a value of 0x0000abcd prints as 'abcd'.
    return Long.toHexString(checksum.getValue());
  }

}
