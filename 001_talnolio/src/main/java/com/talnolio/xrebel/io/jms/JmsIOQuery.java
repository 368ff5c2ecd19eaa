package com.talnolio.xrebel.io.jms;

import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.protocol.Pair;
import com.talnolio.xrebel.sdk.protocol.io.IOEvent;
import com.talnolio.xrebel.sdk.protocol.source.JmsInfo;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One message sent through JMS, with the error of the send if it failed. Start and end are in
 * milliseconds. The title is the destination; the driver name is the message class.
 */
public class JmsIOQuery extends IOQuery {

  public final JmsInfo info;

  public JmsIOQuery(long start, long end, String messageClassName, String messageType, String destination,
                    List<Pair> headers, List<Pair> properties, StackSnapshot stack, String text, List<Pair> map,
                    Exception exception) {
    super(IOEvent.EventType.jms, start, TimeUnit.MILLISECONDS.toNanos(end - start), destination, text, stack, messageClassName);
    this.info = new JmsInfo(null, messageClassName, messageType, destination, headers, properties, text, map);
    this.exception = exception;
  }

  /**
   * Destination, message class and text decide equality.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o != null && getClass() == o.getClass())) return false;

    JmsIOQuery that = (JmsIOQuery) o;
    if (title != null ? !title.equals(that.title) : that.title != null) return false;
    if (driverName != null ? !driverName.equals(that.driverName) : that.driverName != null) return false;
    return body != null ? body.equals(that.body) : that.body == null;
  }

  @Override
  public int hashCode() {
    int result = title != null ? title.hashCode() : 0;
    result = 31 * result + (driverName != null ? driverName.hashCode() : 0);
    result = 31 * result + (body != null ? body.hashCode() : 0);
    return result;
  }
}
