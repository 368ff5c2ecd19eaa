/*
 * Decodes each RabbitMQ delivery body as UTF-8, passes it to Work.record and counts the shared
 * latch down once per delivery.
 */
package example.messaging;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/** A RabbitMQ consumer that records each payment it receives. */
public class PaymentConsumer extends DefaultConsumer {
  private final CountDownLatch received;

  public PaymentConsumer(Channel channel, CountDownLatch received) {
    // DefaultConsumer requires the channel this consumer is registered on.
    super(channel);
    this.received = received;
  }

  @Override
  public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
    try {
      Work.record(new String(body, StandardCharsets.UTF_8));
    } finally {
      // Kept in finally so that a delivery whose record throws still releases a thread waiting on
      // the latch.
      received.countDown();
    }
  }
}
