package example.warmup;

import example.containers.Apps;
import java.io.IOException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * A context /app on embedded Tomcat 9 with a servlet named by its class: Tomcat loads and
 * initialises it on the first request, which also loads a class of the application for the first
 * time.
 */
public final class WarmupApp {

  public static void main(String[] args) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(args[0]);
    tomcat.setPort(0);
    Context context = tomcat.addContext("/app", null);
    Tomcat.addServlet(context, "lazy", LazyServlet.class.getName());
    context.addServletMappingDecoded("/page", "lazy");
    tomcat.getConnector();
    tomcat.start();
    Apps.writePort(args, tomcat.getConnector().getLocalPort());
    tomcat.getServer().await();
  }

  /** Takes its time to start, as servlets that read their settings do. */
  public static final class LazyServlet extends HttpServlet {
    @Override
    public void init() {
      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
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
