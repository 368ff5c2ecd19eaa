/*
 * Decodes each AMQP message body as UTF-8 text, passes it to Work.record and counts the shared
 * latch down once per message.
 */
package example.messaging;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageListener;

/** A Spring AMQP listener that records each invoice it receives. */
public class InvoiceListener implements MessageListener {
  private final CountDownLatch received;

  public InvoiceListener(CountDownLatch received) {
    this.received = received;
  }

  @Override
  public void onMessage(Message message) {
    try {
      Work.record(new String(message.getBody(), StandardCharsets.UTF_8));
    } finally {
      // Kept in finally so that a message whose record fails still releases a waiter on the latch.
      received.countDown();
    }
  }
}
