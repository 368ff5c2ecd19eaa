/*
 * Turns arrays of raw bytes into display strings. Each array is decoded as UTF-8, with malformed
 * input and control characters replaced by an ellipsis and repeated ellipses collapsed. If
 * decoding throws, the bytes are given as Base64 with a "Base64:" prefix.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.commons.codec.binary.Base64;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.regex.Pattern;

public class SafeByteStringDecoder {
  private static final String ellipsis = String.valueOf('\u2026');
  private static final Pattern controlCharPattern = Pattern.compile("\\p{C}");
  private static final Pattern repeatedEllipsisPattern = Pattern.compile("(" + ellipsis + ")\\1+");

  public static String[] toStrings(byte[][] contents) {
    // The result keeps the input's length and order.
    String[] messages = new String[contents.length];
    for (int i = 0; i < contents.length; i++) {
      messages[i] = SafeByteStringDecoder.decodeOrBase64(contents[i]);
    }
    return messages;
  }

  private static String decodeOrBase64(byte[] bytes) {
    try {
      return decodeUtf8(bytes);
    } catch (CharacterCodingException e) {
      return "Base64:" + Base64.encodeBase64String(bytes);
    }
  }

  // Control characters become an ellipsis, and runs of ellipses collapse into one
  private static String decodeUtf8(byte[] bytes) throws CharacterCodingException {
    CharBuffer chars = utf8Decoder().decode(ByteBuffer.wrap(bytes));
    // \p{C} matches Unicode "other" characters such as control and format characters, so "a\n\tb"
    // becomes "a……b" and then "a…b".
    String safeString = controlCharPattern.matcher(chars).replaceAll(ellipsis);
    return repeatedEllipsisPattern.matcher(safeString).replaceAll("$1");
  }

  private static CharsetDecoder utf8Decoder() {
    // A new decoder is made per call because a CharsetDecoder holds state and is not thread-safe.
    CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
    decoder.replaceWith(ellipsis);
    decoder.onMalformedInput(CodingErrorAction.REPLACE);
    decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
    return decoder;
  }
}
