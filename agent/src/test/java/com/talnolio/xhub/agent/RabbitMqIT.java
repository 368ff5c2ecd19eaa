package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.descriptionHolding;
import static com.talnolio.xhub.agent.AgentRun.getOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import example.messaging.InvoiceListener;
import example.messaging.PaymentConsumer;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;

/**
 * A servlet on embedded Tomcat 9, started under the agent and pointed at the stand-in hub
 * (stubs/hub), publishes two messages to a queue of the RabbitMQ server on localhost:5672
 * (guest/guest); a consumer receives them. The hub holds the publishes as IO of the servlet's
 * request and one event per message received, named by the consumer class. A Spring AMQP listener
 * gets one event per message too.
 */
public class RabbitMqIT {

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("rabbitmq-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void publishesAreIoOfTheRequestAndEachDeliveryIsAnEvent() throws Exception {
    // The nanoTime suffix gives each run its own queue on the shared server, so messages left by
    // an earlier run are never counted and the routing-key checks match only this run.
    String queue = "payments-" + System.nanoTime();
    // App takes, in order, the Tomcat base directory, the queue name and the milliseconds to stay
    // alive.
    run.startApplication(run.agentCommand("rabbitmq-it", "-Duser.home=" + run.directory("home")),
        System.getProperty("java.class.path"), App.class.getName(), run.work().resolve("tomcat").toString(), queue, "300000");
    // group(1) is the port number the application printed, used to build the request URL.
    Matcher port = run.waitForOutput("listening on (\\d+)", 120, "Tomcat to start");

    // This request is what makes the servlet publish, so the delivery and hub checks below depend
    // on it.
    assertEquals("published 2", getOk("http://127.0.0.1:" + port.group(1) + "/payments").trim());
    run.waitForOutput("received 2", 60, "the consumer to receive both messages");

    String request = run.waitForRequest("/payments", 120);
    for (String body : new String[] {"payment 1", "payment 2"}) {
      // Each body is looked up on its own, so both publishes must appear in the request, and each
      // must carry the queue as routing key plus the content type and header set in doGet.
      String publish = descriptionHolding(request, "\"body\":\"" + body + "\"");
      assertTrue(publish, publish.contains("\"type\":\"rabbitmq\"") && publish.contains("\"routingKey\":\"" + queue + "\"")
          && publish.contains("{\"name\":\"content-type\",\"value\":\"text/plain\"}")
          && publish.contains("{\"name\":\"customer\",\"value\":\"ann\"}"));
    }

    for (String event : run.waitForRootEvents(PaymentConsumer.class.getName(), 2)) {
      assertTrue(event, event.contains("\"type\":\"rabbitmq\"") && event.contains("\"routingKey\":\"" + queue + "\""));
      // aggregated by the consumer's class and method, not by its tag
      assertTrue(event, event.contains("\"endpointMethod\":\"handleDelivery\""));
    }
  }

  @Test
  public void eachMessageOfASpringListenerIsAnEvent() throws Exception {
    String queue = "invoices-" + System.nanoTime();
    // Spring AMQP 2.4 needs Spring 5.3, which goes ahead of the Spring 4.3 of the test class path
    StringBuilder classPath = new StringBuilder();
    for (File jar : new File(System.getProperty("trigger.libraries"), "spring-rabbit").listFiles()) {
      classPath.append(jar).append(File.pathSeparator);
    }
    // The spring-rabbit jars are listed first so their classes are found before the same classes
    // on the test class path.
    classPath.append(System.getProperty("java.class.path"));
    run.startApplication(run.agentCommand("rabbitmq-spring-it", "-Duser.home=" + run.directory("home")),
        classPath.toString(), SpringApp.class.getName(), queue, "300000");
    run.waitForOutput("received 2", 120, "the listener to receive both messages");

    for (String event : run.waitForRootEvents(InvoiceListener.class.getName(), 2)) {
      assertTrue(event, event.contains("\"type\":\"rabbitmq\"") && event.contains("\"routingKey\":\"" + queue + "\"")
          && event.contains("\"endpointMethod\":\"onMessage\"") && event.contains("{\"name\":\"content-type\",\"value\":\"text/plain\"}"));
    }
  }

  /** The application: a Spring AMQP listener container on the queue, and two messages sent to it. */
  public static final class SpringApp {
    public static void main(String[] args) throws Exception {
      CachingConnectionFactory factory = new CachingConnectionFactory("localhost");
      factory.setUsername("guest");
      factory.setPassword("guest");
      String queue = args[0];
      // Arguments: not durable, not exclusive, auto-delete, so the server drops the queue once its
      // last consumer goes.
      new RabbitAdmin(factory).declareQueue(new Queue(queue, false, false, true));
      CountDownLatch received = new CountDownLatch(2);
      SimpleMessageListenerContainer container = new SimpleMessageListenerContainer(factory);
      container.setQueueNames(queue);
      container.setMessageListener(new InvoiceListener(received));
      container.start();
      RabbitTemplate template = new RabbitTemplate(factory);
      // The empty exchange name is the default exchange, which routes by queue name used as the
      // routing key.
      template.convertAndSend("", queue, "invoice 1");
      template.convertAndSend("", queue, "invoice 2");
      // If both messages do not arrive within 120 s nothing is printed, and the test fails on its
      // own wait for "received 2".
      if (received.await(120, TimeUnit.SECONDS)) {
        System.out.println("received 2");
      }
      Thread.sleep(Long.parseLong(args[1]));
      container.stop();
      factory.destroy();
    }
  }

  /** The application: the queue, the consumer on it and Tomcat with the servlet. */
  public static final class App {
    public static void main(String[] args) throws Exception {
      ConnectionFactory factory = new ConnectionFactory();
      factory.setHost("localhost");
      factory.setUsername("guest");
      factory.setPassword("guest");
      Connection connection = factory.newConnection();
      Channel consuming = connection.createChannel();
      String queue = args[1];
      // Same flags as in SpringApp: not durable, not exclusive, auto-delete, no extra arguments.
      consuming.queueDeclare(queue, false, false, true, null);
      CountDownLatch received = new CountDownLatch(2);
      // autoAck true acknowledges each delivery on receipt; the consumer shares the latch that
      // gates the "received 2" line.
      consuming.basicConsume(queue, true, new PaymentConsumer(consuming, received));

      // Tomcat starts only after the consumer is registered, so messages published by a request
      // already have a receiver.
      Tomcat tomcat = TomcatApp.start(args[0], new PaymentServlet(connection, queue), "/payments");
      if (received.await(120, TimeUnit.SECONDS)) {
        System.out.println("received 2");
      }
      Thread.sleep(Long.parseLong(args[2]));
      tomcat.stop();
      connection.close();
    }
  }

  /** Publishes two payments to the queue through the default exchange. */
  public static final class PaymentServlet extends HttpServlet {
    private final Connection connection;
    private final String queue;

    PaymentServlet(Connection connection, String queue) {
      this.connection = connection;
      this.queue = queue;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // A channel per request, closed by try-with-resources; closing can throw TimeoutException as
      // well as IOException, so every failure is wrapped in the IOException that doGet may throw.
      try (Channel channel = connection.createChannel()) {
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder().contentType("text/plain")
            .headers(Collections.<String, Object>singletonMap("customer", "ann")).build();
        for (int i = 1; i <= 2; i++) {
          // Publishes "payment 1" and "payment 2" in that order through the default exchange, with
          // the queue name as routing key.
          channel.basicPublish("", queue, properties, ("payment " + i).getBytes(StandardCharsets.UTF_8));
        }
      } catch (Exception e) {
        throw new IOException(e);
      }
      resp.setContentType("text/html");
      try (PrintWriter out = resp.getWriter()) {
        out.println("published 2");
      }
    }
  }
}
