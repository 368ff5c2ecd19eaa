package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.descriptionHolding;
import static com.talnolio.xhub.agent.AgentRun.getOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.startup.Tomcat;
import org.bson.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A servlet on embedded Tomcat 9, started under the agent and pointed at the stand-in hub, talks
 * to the MongoDB stand-in (stubs/mongo) with the 2.x driver (2.14.3) and with the 3.x driver
 * (3.12.14): an insert of two documents, a find matching one of them and a find on an empty
 * collection. The event the hub receives holds each operation with its collection, its JSON and
 * its result count.
 */
public class MongoDBIT {

  private AgentRun run;
  private String mongoPort;

  @Before
  public void startHubAndMongo() throws Exception {
    run = AgentRun.startHub("mongodb-it");
    Path portFile = run.work().resolve("mongo.port");
    // startStub returns the stub's port as a string, which runRequest later passes to the
    // application as -Dmongo.port.
    mongoPort = run.startStub("mongo", "MongoStub", portFile, portFile);
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void operationsOfThe2xDriverReachTheHubWithCollectionJsonAndCount() throws Exception {
    String classPath = applicationClassPath();
    // The 2.x driver jars come from the mongodb2 subdirectory of the trigger.libraries directory,
    // because applicationClassPath holds no driver.
    for (File jar : new File(System.getProperty("trigger.libraries"), "mongodb2").listFiles()) {
      classPath += File.pathSeparator + jar;
    }
    String events = runRequest(classPath, Driver2Servlet.class, "items2");

    // the shell-mode JSON of plug-in 008
    String insert = descriptionHolding(events, "\"script\":\"[ { \\\"name\\\" : \\\"pen\\\"");
    // One insert call carried both documents, so its single description reports resultCount 2.
    assertTrue(insert, insert.contains("\"collection\":\"items2\"") && insert.contains("\"resultCount\":2"));
    // The driver adds an _id to each document before sending it, and the plug-in renders it in
    // shell form as ObjectId(...).
    assertTrue(insert, insert.contains("\\\"name\\\" : \\\"ink\\\", \\\"price\\\" : 5, \\\"_id\\\" : ObjectId(\\\""));

    String find = descriptionHolding(events, "\"script\":\"{ \\\"name\\\" : \\\"ink\\\" }\",\"collection\":\"items2\"");
    // Only the ink document matches, and the cursor fetched it in one round trip.
    assertTrue(find, find.contains("\"resultCount\":1") && find.contains("\"roundTrips\":1"));

    // The find on the collection named empty matched nothing, so its count is 0 and not absent.
    String empty = descriptionHolding(events, "\"collection\":\"empty\"");
    assertTrue(empty, empty.contains("\"resultCount\":0"));
  }

  @Test
  public void operationsOfThe3xDriverReachTheHubWithCollectionJsonAndCount() throws Exception {
    // For 3.x, the driver comes from the test class path, as the entry holding
    // com.mongodb.MongoClient.
    String events = runRequest(applicationClassPath() + File.pathSeparator + AgentRun.classPathOf("com.mongodb.MongoClient"),
        Driver3Servlet.class, "items3");

    // Here the markers key on collection and method, and the 3.x JSON has no space before each
    // colon, unlike the 2.x form.
    String insert = descriptionHolding(events, "\"collection\":\"items3\",\"method\":\"insert\"");
    assertTrue(insert, insert.contains("\"resultCount\":2") && insert.contains("\\\"name\\\": \\\"pen\\\"")
        && insert.contains("\\\"_id\\\": ObjectId(\\\""));

    String find = descriptionHolding(events, "\"collection\":\"items3\",\"method\":\"find\"");
    assertTrue(find, find.contains("\"script\":\"{\\\"name\\\": \\\"ink\\\"}\"") && find.contains("\"resultCount\":1")
        && find.contains("\"roundTrips\":1"));

    String empty = descriptionHolding(events, "\"collection\":\"empty\",\"method\":\"find\"");
    assertTrue(empty, empty.contains("\"resultCount\":0"));
  }

  /** The application's class path without a MongoDB driver. */
  private static String applicationClassPath() throws Exception {
    return AgentRun.classPathOf(TomcatApp.class.getName(), Tomcat.class.getName(), "javax.annotation.Resource");
  }

  /** Runs the servlet in Tomcat under the agent, asks it once and returns the events received. */
  private String runRequest(String classPath, Class<?> servlet, String collection) throws Exception {
    // The servlets read mongo.port through Integer.getInteger, so it must be set on the
    // application's command line and not on the test JVM.
    run.startApplication(run.agentCommand("mongodb-it", "-Dmongo.port=" + mongoPort, "-Duser.home=" + run.directory("home")),
        classPath, TomcatApp.class.getName(), run.work().resolve("tomcat").toString(), "300000", servlet.getName(), "/mongo");
    Matcher port = run.waitForOutput("listening on (\\d+)", 120, "Tomcat to start");

    // Each test uses its own collection name (items2 or items3), so the find matches only the ink
    // document this request inserted, which gives found=1.
    assertEquals("found=1 empty=0", getOk("http://127.0.0.1:" + port.group(1) + "/mongo?collection=" + collection).trim());

    // The find on empty is the servlet's last operation, so the wait keys on it.
    run.waitFor(() -> run.allSnapshots().contains("\"collection\":\"empty\""), 120, "an event with the MongoDB operations");
    return run.allSnapshots();
  }

  /** Per request with the 2.x API: two documents inserted, found again, and an empty collection. */
  public static final class Driver2Servlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // If the mongo.port property is missing, Integer.getInteger returns null and unboxing it to
      // int throws.
      MongoClient client = new MongoClient("127.0.0.1", Integer.getInteger("mongo.port"));
      int found = 0;
      int empty = 0;
      try {
        DB db = client.getDB("shop");
        DBCollection items = db.getCollection(req.getParameter("collection"));
        items.insert(new BasicDBObject("name", "pen").append("price", 2), new BasicDBObject("name", "ink").append("price", 5));
        // The loop only advances the cursor to count documents and ignores what next() returns.
        for (DBCursor cursor = items.find(new BasicDBObject("name", "ink")); cursor.hasNext(); cursor.next()) {
          found++;
        }
        for (DBCursor cursor = db.getCollection("empty").find(new BasicDBObject("name", "ink")); cursor.hasNext(); cursor.next()) {
          empty++;
        }
      } finally {
        // The client is closed even when an operation throws; in that case answer is never reached
        // and the request fails.
        client.close();
      }
      answer(resp, found, empty);
    }
  }

  /** Per request with the 3.x API: two documents inserted, found again, and an empty collection. */
  public static final class Driver3Servlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      MongoClient client = new MongoClient("127.0.0.1", Integer.getInteger("mongo.port"));
      List<Document> found;
      List<Document> empty;
      try {
        MongoDatabase db = client.getDatabase("shop");
        db.getCollection(req.getParameter("collection")).insertMany(Arrays.asList(
            new Document("name", "pen").append("price", 2), new Document("name", "ink").append("price", 5)));
        // into drains the cursor into a new list, so found.size() is the number of matches.
        found = db.getCollection(req.getParameter("collection")).find(new Document("name", "ink")).into(new ArrayList<>());
        empty = db.getCollection("empty").find(new Document("name", "ink")).into(new ArrayList<>());
      } finally {
        client.close();
      }
      answer(resp, found.size(), empty.size());
    }
  }

  private static void answer(HttpServletResponse resp, int found, int empty) throws IOException {
    resp.setContentType("text/html");
    try (PrintWriter out = resp.getWriter()) {
      // runRequest trims this line before comparing it with "found=1 empty=0".
      out.println("found=" + found + " empty=" + empty);
    }
  }
}
