package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.descriptionHolding;
import static com.talnolio.xhub.agent.AgentRun.eventHolding;
import static com.talnolio.xhub.agent.AgentRun.getOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.messaging.OrderListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import javax.jms.Connection;
import javax.jms.InvalidDestinationException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A servlet on embedded Tomcat 9, started under the agent and pointed at the stand-in hub
 * (stubs/hub), sends two text messages to a queue of an embedded ActiveMQ 5 broker (vm://) and one
 * to a temporary queue that was deleted; a JMS listener receives the two. The hub holds the sends
 * as IO of the servlet's request (the failed one with its error) and one event per message
 * received, named by the listener class.
 */
public class JmsIT {

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("jms-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void sendsAreIoOfTheRequestAndEachReceivedMessageIsAnEvent() throws Exception {
    run.startApplication(run.agentCommand("jms-it", "-Duser.home=" + run.directory("home")),
        System.getProperty("java.class.path"), App.class.getName(), run.work().resolve("tomcat").toString(), "300000");
    Matcher port = run.waitForOutput("listening on (\\d+)", 120, "Tomcat to start");

    assertEquals("sent 2, refused", getOk("http://127.0.0.1:" + port.group(1) + "/orders").trim());
    run.waitForOutput("received 2", 60, "the listener to receive both messages");

    String request = run.waitForRequest("/orders", 120);
    for (String text : new String[] {"order 1", "order 2"}) {
      String send = descriptionHolding(request, "\"messageText\":\"" + text + "\"");
      assertTrue(send, send.contains("\"type\":\"jms\"") && send.contains("\"destination\":\"queue/orders\"")
          && send.contains("\"messageType\":\"TextMessage\"") && send.contains("{\"name\":\"customer\",\"value\":\"ann\"}"));
      assertTrue(request, !eventHolding(request, "\"messageText\":\"" + text + "\"").contains("\"exceptionId\""));
    }
    String refused = eventHolding(request, "\"messageText\":\"order 3\"");
    assertTrue(refused, refused.contains("\"exceptionId\""));
    String error = descriptionHolding(request, "\"class\":\"javax.jms.InvalidDestinationException\"");
    assertTrue(error, error.contains("Cannot publish to a deleted Destination"));

    for (String event : run.waitForRootEvents(OrderListener.class.getName(), 2)) {
      assertTrue(event, event.contains("\"type\":\"jms\"") && event.contains("\"destination\":\"queue/orders\""));
    }
  }

  /** The application: the broker, the listener on the queue and Tomcat with the servlet. */
  public static final class App {
    public static void main(String[] args) throws Exception {
      ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://jms-it?broker.persistent=false&broker.useJmx=false");
      Connection connection = factory.createConnection();
      connection.start();
      Session listening = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      CountDownLatch received = new CountDownLatch(2);
      listening.createConsumer(listening.createQueue("orders")).setMessageListener(new OrderListener(received));

      // deleted long before the request: the connection learns of the queue's creation and deletion
      // from the broker's advisories, which a send right after the delete could overtake
      TemporaryQueue gone = listening.createTemporaryQueue();
      gone.delete();
      Tomcat tomcat = TomcatApp.start(args[0], new OrderServlet(connection, gone), "/orders");
      if (received.await(120, TimeUnit.SECONDS)) {
        System.out.println("received 2");
      }
      Thread.sleep(Long.parseLong(args[1]));
      tomcat.stop();
      connection.close();
    }
  }

  /** Sends two orders to the queue and a third to a deleted temporary queue. */
  public static final class OrderServlet extends HttpServlet {
    private final Connection connection;
    private final TemporaryQueue gone;

    OrderServlet(Connection connection, TemporaryQueue gone) {
      this.connection = connection;
      this.gone = gone;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      String answer;
      try {
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue orders = session.createQueue("orders");
        MessageProducer producer = session.createProducer(orders);
        for (int i = 1; i <= 2; i++) {
          TextMessage message = session.createTextMessage("order " + i);
          message.setStringProperty("customer", "ann");
          producer.send(message);
        }
        answer = "sent 2";
        try {
          session.createProducer(null).send(gone, session.createTextMessage("order 3"));
        } catch (InvalidDestinationException e) {
          answer += ", refused";
        }
        session.close();
      } catch (Exception e) {
        throw new IOException(e);
      }
      resp.setContentType("text/html");
      try (PrintWriter out = resp.getWriter()) {
        out.println(answer);
      }
    }
  }
}
