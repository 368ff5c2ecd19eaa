/*
 * Walks a value recursively and appends everything to one StringBuilder. ObjectId and Date get
 * shell wrappers, while Iterables, maps and BSON objects are written element by element, with
 * write called again for each value. Any other value goes to the driver's legacy serializer.
 * Non-empty containers are padded, as in "[ 1, 2 ]" and "{ "a" : 1 }", and empty ones are written
 * as "[]" and "{}".
 */
package com.talnolio.xrebel.io.mongodb.shellmode;

import com.mongodb.util.JSONSerializers;
import com.mongodb.util.ObjectSerializer;
import com.talnolio.xrebel.sdk.io.mongodb.JSONSerializer;
import org.bson.BSONObject;
import org.bson.types.ObjectId;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * Writes driver objects as the mongo shell shows them: ObjectId("..") and ISODate(".."), documents
 * and arrays in JSON form. Other values are written by the driver's legacy JSON serializer.
 */
public class ShellModeJSONSerializer implements JSONSerializer {

  /**
   * Obtained once per serializer and used both for map keys and for every value not handled below.
   */
  private final ObjectSerializer legacy = JSONSerializers.getLegacy();

  @Override
  public String toJSON(Object obj) {
    StringBuilder sb = new StringBuilder();
    write(obj, sb);
    return sb.toString();
  }

  private void write(Object obj, StringBuilder sb) {
    if (obj instanceof ObjectId) {
      sb.append("ObjectId(\"").append(((ObjectId) obj).toHexString()).append("\")");
    } else if (obj instanceof Date) {
      // A new formatter is made for each date because SimpleDateFormat must not be shared between
      // threads. In UTC the epoch prints as ISODate("1970-01-01T00:00:00.000Z").
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      sb.append("ISODate(\"").append(format.format((Date) obj)).append("\")");
    } else if (obj instanceof Iterable) {
      sb.append('[');
      boolean first = true;
      for (Object item : (Iterable<?>) obj) {
        sb.append(first ? " " : ", ");
        write(item, sb);
        first = false;
      }
      // If first is still true, no item was written, so the array closes as "[]".
      sb.append(first ? "]" : " ]");
    } else if (obj instanceof BSONObject || obj instanceof Map) {
      Map<?, ?> map = obj instanceof BSONObject ? ((BSONObject) obj).toMap() : (Map<?, ?>) obj;
      sb.append('{');
      boolean first = true;
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        sb.append(first ? " " : ", ");
        // Keys go through the legacy serializer as strings, so they come out quoted and escaped; a
        // null key becomes "null".
        legacy.serialize(String.valueOf(entry.getKey()), sb);
        sb.append(" : ");
        write(entry.getValue(), sb);
        first = false;
      }
      sb.append(first ? "}" : " }");
    } else {
      legacy.serialize(obj, sb);
    }
  }
}
