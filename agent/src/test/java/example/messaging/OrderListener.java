/*
 * Reads each JMS message as text, passes it to Work.record and counts the shared latch down once
 * per message, whatever the outcome.
 */
package example.messaging;

import java.util.concurrent.CountDownLatch;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

/** A JMS listener that records each order it receives. */
public class OrderListener implements MessageListener {
  private final CountDownLatch received;

  public OrderListener(CountDownLatch received) {
    this.received = received;
  }

  @Override
  public void onMessage(Message message) {
    try {
      // A message that is not a TextMessage throws here, and the latch is still counted down.
      Work.record(((TextMessage) message).getText());
    } catch (JMSException e) {
      // onMessage may not throw the checked JMSException, so it is wrapped.
      throw new IllegalStateException(e);
    } finally {
      received.countDown();
    }
  }
}
