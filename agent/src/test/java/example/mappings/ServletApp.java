/*
 * Runs embedded Tomcat on an ephemeral port with two plain servlets, each mapped to a prefix
 * wildcard. Each servlet parses its own path info to pull out the ids. It prints the bound port on
 * a "PORT" line, then waits.
 */
package example.mappings;

import java.io.File;
import java.io.IOException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/** The application: two plain servlets on embedded Tomcat, each mapped to a path with a wildcard. */
public final class ServletApp {
  public static void main(String[] args) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(args[0]);
    tomcat.setPort(0);
    Context context = tomcat.addContext("", new File(args[0]).getAbsolutePath());
    Tomcat.addServlet(context, "users", new Users());
    context.addServletMappingDecoded("/users/*", "users");
    Tomcat.addServlet(context, "orders", new Orders());
    context.addServletMappingDecoded("/orders/*", "orders");
    tomcat.getConnector();
    tomcat.start();
    System.out.println("PORT " + tomcat.getConnector().getLocalPort());
    tomcat.getServer().await();
  }

  /** /users/{id} */
  public static class Users extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      response.setContentType("text/html");
      response.getWriter().write("user " + request.getPathInfo().substring(1));
    }
  }

  /** /orders/{orderId}/items/{itemId} */
  public static class Orders extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      // "/7/items/3".split("/") gives ["", "7", "items", "3"], so parts[1] is the order and
      // parts[3] the item; the literal "items" segment is not checked.
      String[] parts = request.getPathInfo().split("/");
      response.setContentType("text/html");
      response.getWriter().write("item " + parts[3] + " of order " + parts[1]);
    }
  }
}
