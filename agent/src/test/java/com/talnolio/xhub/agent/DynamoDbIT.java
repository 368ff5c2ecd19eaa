/*
 * Runs one request's DynamoDB calls through the agent and checks what the hub recorded. The
 * @Before method starts the hub, then the DynamoDB stub, whose endpoint is passed to the
 * application. The test launches App in a child JVM and reads Tomcat's port from its output. After
 * one GET, it reads all snapshots once and picks each operation's entry out of that text by its
 * target marker. All later assertions work on that single reading.
 */
package com.talnolio.xhub.agent;

import static com.talnolio.xhub.agent.AgentRun.descriptionHolding;
import static com.talnolio.xhub.agent.AgentRun.durationHolding;
import static com.talnolio.xhub.agent.AgentRun.eventHolding;
import static com.talnolio.xhub.agent.AgentRun.getOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A servlet on embedded Tomcat 9, started under the agent and pointed at the stand-in hub, uses
 * the AWS SDK for Java 1.12 against the DynamoDB stand-in (stubs/dynamodb) per request: it puts two
 * items, gets one, queries both, and gets one from a table that does not exist. The event the hub
 * receives holds each call as a DynamoDB operation with its table (in the request) and its item
 * count, and the failed call its error.
 */
public class DynamoDbIT {

  private AgentRun run;
  /**
   * Passed to App as args[1], and expected again as the recorded url with a trailing slash.
   */
  private String endpoint;

  @Before
  public void startServers() throws Exception {
    run = AgentRun.startHub("dynamodb-it");
    Path folder = run.directory("dynamodb");
    endpoint = run.startStub("dynamodb", "DynamoDbStub", folder, folder.resolve("dynamodb.url"));
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void dynamoDbOperationsOfARequestReachTheHub() throws Exception {
    // App's arguments in order: the Tomcat folder, the stub endpoint, and how long to serve, in
    // milliseconds.
    run.startApplication(run.agentCommand("dynamodb-it", "-Duser.home=" + run.directory("home"),
        "-Daws.java.v1.disableDeprecationAnnouncement=true"),
        System.getProperty("java.class.path"), App.class.getName(), run.work().resolve("tomcat").toString(), endpoint, "300000");
    // group(1) is the port that Tomcat printed once it was listening.
    Matcher port = run.waitForOutput("listening on (\\d+)", 120, "Tomcat to start");

    // Traced: two puts, getItem of id 1 gives Dune, the query on shelf sf counts both items, and
    // describeTable on lost throws ResourceNotFoundException.
    assertEquals("put 2, got Dune, found 2, missing table", getOk("http://127.0.0.1:" + port.group(1) + "/books").trim());

    // Waits up to 120 seconds for any snapshot that holds the Query target.
    run.waitFor(() -> run.allSnapshots().contains("DynamoDB_20120810.Query"), 120, "an event with the DynamoDB operations");
    String events = run.allSnapshots();

    String query = operation(events, "Query");
    assertTrue(query, query.contains("\"type\":\"dynamodb\"") && query.contains("\"resultCount\":2"));
    // The request body is kept as a JSON string inside the snapshot, so its quotes appear escaped;
    // the Java literal \\\" stands for \".
    assertTrue(query, query.contains("\\\"TableName\\\":\\\"books\\\"") && query.contains("\"responseCode\":200"));
    // Every SDK call is a POST to the endpoint's root, hence endpoint + "/".
    assertTrue(query, query.contains("\"url\":\"" + endpoint + "/\"") && query.contains("\"method\":\"POST\""));
    assertTrue(events, durationHolding(events, operationMarker("Query")) > 0);

    String get = operation(events, "GetItem");
    assertTrue(get, get.contains("\"type\":\"dynamodb\"") && get.contains("\"resultCount\":1"));
    assertTrue(get, get.contains("\\\"TableName\\\":\\\"books\\\""));

    String put = operation(events, "PutItem");
    assertTrue(put, put.contains("\"type\":\"dynamodb\"") && put.contains("\"resultCount\":0"));
    assertTrue(put, put.contains("\\\"TableName\\\":\\\"books\\\""));
    // Two putItem calls must give exactly two PutItem entries, so each put is recorded once.
    assertEquals(events, 2, count(events, "\"value\":\"DynamoDB_20120810.PutItem\""));

    String missing = operation(events, "DescribeTable");
    assertTrue(missing, missing.contains("\"responseCode\":400") && missing.contains("\\\"TableName\\\":\\\"lost\\\""));
    // The error is found on the whole event, since eventHolding returns more than the operation's
    // description.
    assertTrue(events, eventHolding(events, operationMarker("DescribeTable")).contains("\"exceptionId\""));
  }

  /** The description of the DynamoDB event of the operation (the first, if more). */
  private static String operation(String events, String name) {
    // Only the first match is returned; the two PutItem entries are told apart by count instead.
    return descriptionHolding(events, operationMarker(name));
  }

  private static String operationMarker(String name) {
    // For example, "Query" gives "value":"DynamoDB_20120810.Query" with its quotes.
    return "\"value\":\"DynamoDB_20120810." + name + "\"";
  }

  private static int count(String text, String part) {
    int count = 0;
    // The search restarts one character after each hit, so overlapping matches count: "aa" in
    // "aaa" gives 2.
    for (int at = text.indexOf(part); at >= 0; at = text.indexOf(part, at + 1)) {
      count++;
    }
    return count;
  }

  /** The application: the table made at start, and Tomcat with the servlet, for the given milliseconds. */
  public static final class App {
    public static void main(String[] args) throws Exception {
      // Fixed credentials and region us-east-1; every call goes to the stub endpoint in args[1].
      AmazonDynamoDB dynamoDb = AmazonDynamoDBClientBuilder.standard()
          .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(args[1], "us-east-1"))
          .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("stub-key", "stub-secret")))
          .build();
      // The table is made once per JVM, before Tomcat serves, so every request finds books: key
      // shelf (hash, string) plus id (range, number).
      dynamoDb.createTable(new CreateTableRequest()
          .withTableName("books")
          .withKeySchema(new KeySchemaElement("shelf", KeyType.HASH), new KeySchemaElement("id", KeyType.RANGE))
          .withAttributeDefinitions(new AttributeDefinition("shelf", ScalarAttributeType.S),
              new AttributeDefinition("id", ScalarAttributeType.N))
          .withProvisionedThroughput(new ProvisionedThroughput(1L, 1L)));

      // Arguments: the Tomcat folder, the serving time in milliseconds, the servlet, and its path.
      TomcatApp.serve(args[0], args[2], new BooksServlet(dynamoDb), "/books");
    }
  }

  /** Puts two books on a shelf, gets one, queries the shelf, and looks at a table that is not there. */
  public static final class BooksServlet extends HttpServlet {
    private final AmazonDynamoDB dynamoDb;

    BooksServlet(AmazonDynamoDB dynamoDb) {
      this.dynamoDb = dynamoDb;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      // Both items share shelf sf, which is why the query finds 2.
      dynamoDb.putItem(new PutItemRequest("books", book("1", "Dune")));
      dynamoDb.putItem(new PutItemRequest("books", book("2", "Solaris")));
      Map<String, AttributeValue> key = new HashMap<>();
      key.put("shelf", new AttributeValue("sf"));
      key.put("id", new AttributeValue().withN("1"));
      // The key needs both parts, shelf and id; id 1 was put with title Dune.
      String title = dynamoDb.getItem(new GetItemRequest("books", key)).getItem().get("title").getS();
      Map<String, AttributeValue> values = new HashMap<>();
      values.put(":shelf", new AttributeValue("sf"));
      // getCount is the number of matching items, which the hub should record as resultCount 2.
      int found = dynamoDb.query(new QueryRequest("books").withKeyConditionExpression("shelf = :shelf")
          .withExpressionAttributeValues(values)).getCount();
      String missing;
      try {
        // The stub has no table named lost, so this throws and the reply says "missing table".
        dynamoDb.describeTable("lost");
        missing = "found table";
      } catch (ResourceNotFoundException e) {
        missing = "missing table";
      }
      resp.setContentType("text/html");
      try (PrintWriter out = resp.getWriter()) {
        out.println("put 2, got " + title + ", found " + found + ", " + missing);
      }
    }

    /**
     * Builds an item on shelf sf with the numeric id and the title as a string.
     */
    private static Map<String, AttributeValue> book(String id, String title) {
      Map<String, AttributeValue> item = new HashMap<>();
      item.put("shelf", new AttributeValue("sf"));
      item.put("id", new AttributeValue().withN(id));
      item.put("title", new AttributeValue(title));
      return item;
    }
  }
}
