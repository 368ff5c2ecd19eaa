/*
 * Drives a ConfigManager whose HubClient sends through a scripted HTTP client, so three getConfig
 * calls meet a 503, then a 403, then no request at all. The scripted client hands out its statuses
 * in order and counts requests. The manager's stopped state carries over from call to call. The
 * 503 must surface as IOException and leave the manager running. The 403 must surface as
 * HubException and stop it. The third call must fail from the stopped state without reaching HTTP,
 * which the final count of 2 proves.
 */
package com.talnolio.xhub.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talnolio.xhub.agent.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xhub.agent.bundled.org.apache.http.HttpHost;
import com.talnolio.xhub.agent.bundled.org.apache.http.HttpRequest;
import com.talnolio.xhub.agent.bundled.org.apache.http.HttpVersion;
import com.talnolio.xhub.agent.bundled.org.apache.http.client.methods.CloseableHttpResponse;
import com.talnolio.xhub.agent.bundled.org.apache.http.conn.ClientConnectionManager;
import com.talnolio.xhub.agent.bundled.org.apache.http.entity.StringEntity;
import com.talnolio.xhub.agent.bundled.org.apache.http.impl.client.CloseableHttpClient;
import com.talnolio.xhub.agent.bundled.org.apache.http.message.BasicHttpResponse;
import com.talnolio.xhub.agent.bundled.org.apache.http.params.HttpParams;
import com.talnolio.xhub.agent.bundled.org.apache.http.protocol.HttpContext;
import com.talnolio.xhub.agent.bundled.protocol.AppInfo;
import com.talnolio.xrebel.XRebelRuntime;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import org.junit.Test;

/** The hub's /config answer: a 4xx stops the agent asking for good, a 5xx is asked again next time. */
public class ConfigManagerTest {

  @Test
  public void serverErrorIsAskedAgainClientErrorStopsForGood() throws Exception {
    // Only two statuses: a third request would index past the array and fail the test with an
    // exception other than HubException.
    ScriptedHttpClient http = new ScriptedHttpClient(503, 403);
    ConfigManager manager = newManager(http);

    try {
      manager.getConfig();
      fail("503 must fail the request");
    } catch (IOException expected) {
      // retried by the next caller
    }
    assertFalse(manager.isStopped());

    try {
      manager.getConfig();
      fail("403 must fail the request");
    } catch (HubException expected) {
      // not retried
    }
    assertTrue(manager.isStopped());

    try {
      manager.getConfig();
      fail("a stopped manager must not answer");
    } catch (HubException expected) {
      // and the hub is not asked again
    }
    assertEquals(2, http.calls);
  }

  private static ConfigManager newManager(CloseableHttpClient http) throws Exception {
    // Runtime with fixed version and build strings for the agent info; the home directory is null.
    XRebelRuntime runtime = new XRebelRuntime() {
      @Override public String getVersion() { return "1.0"; }
      @Override public String getBuildNumber() { return "100"; }
      @Override public String getHomeDirectory() { return null; }
      @Override public String getVendor() { return "1.0"; }
      @Override public String getDescription() { return "100"; }
    };
    // No network is used: the scripted doExecute answers every request itself, whatever the URI.
    HubClient hub = new HubClient(null, new ObjectMapper(), new URI("https://test.hub.example/rest/agent-api"), http, "token");
    final AgentRuntime app = new StaticAppInfoProvider(new AppInfo(null, "app", "1", "1", false));
    // The app info is handed over through a lambda that always returns the same provider.
    return new ConfigManager(new AgentInfoProvider(runtime, null), hub, null, () -> app);
  }

  /** Answers each request with the next status of its script and counts the requests. */
  private static final class ScriptedHttpClient extends CloseableHttpClient {
    /**
     * One status per request, used in order.
     */
    private final int[] statuses;
    /**
     * Package-private, so the test reads the request count after the three calls.
     */
    int calls;

    ScriptedHttpClient(int... statuses) {
      this.statuses = statuses;
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) {
      // Post-increment: the first request gets statuses[0] = 503 and the second statuses[1] = 403.
      final BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, statuses[calls++], "scripted");
      // A body is attached so that reading the entity yields text rather than null.
      response.setEntity(new StringEntity("scripted answer", "UTF-8"));
      // A dynamic proxy lets the plain BasicHttpResponse pass as a CloseableHttpResponse: close
      // returns null and does nothing, and every other call is forwarded to the response.
      return (CloseableHttpResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CloseableHttpResponse.class},
          (proxy, method, args) -> "close".equals(method.getName()) ? null : method.invoke(response, args));
    }

    /**
     * Nothing to release.
     */
    @Override
    public void close() {
    }

    @Override
    @SuppressWarnings("deprecation")
    public HttpParams getParams() {
      // The scripted doExecute uses neither the parameters nor the connection manager, so both are
      // null.
      return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public ClientConnectionManager getConnectionManager() {
      return null;
    }
  }
}
