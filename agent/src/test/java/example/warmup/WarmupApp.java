package example.warmup;

import example.containers.Apps;
import java.io.IOException;
import java.net.URL;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * A context /app on embedded Tomcat 9 with a servlet named by its class: Tomcat loads and
 * initialises it on the first request, which also loads a class of the application for the first
 * time; its start calls the context's greeting servlet.
 */
public final class WarmupApp {

  /** Tomcat's port, known before the first request. */
  static volatile int port;

  public static void main(String[] args) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(args[0]);
    tomcat.setPort(0);
    Context context = tomcat.addContext("/app", null);
    Tomcat.addServlet(context, "lazy", LazyServlet.class.getName());
    context.addServletMappingDecoded("/page", "lazy");
    Tomcat.addServlet(context, "hello", new Apps.HelloServlet());
    context.addServletMappingDecoded("/hello", "hello");
    tomcat.getConnector();
    tomcat.start();
    port = tomcat.getConnector().getLocalPort();
    Apps.writePort(args, port);
    tomcat.getServer().await();
  }

  /** Takes its time to start, as servlets that read their settings do, and calls /hello. */
  public static final class LazyServlet extends HttpServlet {
    @Override
    public void init() throws ServletException {
      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      try {
        new URL("http://localhost:" + port + "/app/hello?name=init").openStream().close();
      } catch (IOException e) {
        throw new ServletException(e);
      }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.setContentType("text/html");
      resp.getWriter().write(Greeting.text());
    }
  }

  /** First used by the first request. */
  static final class Greeting {
    static String text() {
      return "page";
    }
  }
}
