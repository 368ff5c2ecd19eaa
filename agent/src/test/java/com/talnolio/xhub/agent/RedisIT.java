package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.descriptionHolding;
import static com.talnolio.xhub.agent.AgentRun.getOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.startup.Tomcat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * A servlet on embedded Tomcat 9, started under the agent and pointed at the stand-in hub, talks
 * to the Redis server on 127.0.0.1:6379 with Jedis: a SET, a GET, a pipeline of two commands, a
 * GET of a missing key and a pipeline of three commands with differing replies. The event the hub
 * receives holds each command with its arguments and result count.
 */
public class RedisIT {

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("redis-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void commandsOfARequestReachTheHubWithArgumentsAndCounts() throws Exception {
    String key = "redis-it-" + System.nanoTime();
    run.startApplication(run.agentCommand("redis-it"), AgentRun.classPathOf(TomcatApp.class.getName(), Tomcat.class.getName(),
        "javax.annotation.Resource", Jedis.class.getName(), "org.apache.commons.pool2.impl.GenericObjectPool"), TomcatApp.class.getName(),
        run.work().resolve("tomcat").toString(), "300000", RedisServlet.class.getName(), "/redis");
    Matcher port = run.waitForOutput("listening on (\\d+)", 120, "Tomcat to start");

    assertEquals("value=v1 pipeline=[OK, v2] missing=null",
        getOk("http://127.0.0.1:" + port.group(1) + "/redis?key=" + key).trim());

    run.waitFor(() -> run.allSnapshots().contains(key + "-missing"), 120, "an event with the Redis commands");
    String events = run.allSnapshots();

    String set = descriptionHolding(events, "\"command\":\"SET\",\"parameters\":[\"" + key + "\",\"v1\"]");
    assertTrue(set, set.contains("\"type\":\"redis\""));
    String get = descriptionHolding(events, "\"command\":\"GET\",\"parameters\":[\"" + key + "\"]");
    assertTrue(get, get.contains("\"resultCount\":1"));

    // the pipeline is one exchange: its first command holds the second
    String pipeline = descriptionHolding(events, "\"command\":\"SET\",\"parameters\":[\"" + key + "-2\",\"v2\"]");
    assertTrue(pipeline, pipeline.contains("\"command\":\"GET\",\"parameters\":[\"" + key + "-2\"]"));
    assertTrue(pipeline, pipeline.contains("\"resultCount\":1"));

    String missing = descriptionHolding(events, "\"command\":\"GET\",\"parameters\":[\"" + key + "-missing\"]");
    assertTrue(missing, missing.contains("\"resultCount\":0"));

    // each reply lands on its own command, in send order: OK on SET, the value on GET (one row), nil
    String replies = descriptionHolding(events, "\"command\":\"SET\",\"parameters\":[\"" + key + "-c\",\"cherry\"]");
    int value = replies.indexOf("\"command\":\"GET\",\"parameters\":[\"" + key + "-c\"]");
    assertTrue(replies, replies.contains("\"resultCount\":1") && value > 0
        && replies.indexOf("\"command\":\"GET\",\"parameters\":[\"" + key + "-none\"]") > value);
  }

  /** Per request: SET, GET, a two-command pipeline, a GET of a missing key and a three-command pipeline. */
  public static final class RedisServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      String key = req.getParameter("key");
      String value;
      List<Object> pipelined;
      String missing;
      try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
        jedis.set(key, "v1");
        value = jedis.get(key);
        Pipeline pipeline = jedis.pipelined();
        pipeline.set(key + "-2", "v2");
        pipeline.get(key + "-2");
        pipelined = pipeline.syncAndReturnAll();
        missing = jedis.get(key + "-missing");
        Pipeline replies = jedis.pipelined();
        replies.set(key + "-c", "cherry");
        replies.get(key + "-c");
        replies.get(key + "-none");
        replies.sync();
        jedis.del(key, key + "-2", key + "-c");
      }
      resp.setContentType("text/html");
      try (PrintWriter out = resp.getWriter()) {
        out.println("value=" + value + " pipeline=" + pipelined + " missing=" + missing);
      }
    }
  }
}
