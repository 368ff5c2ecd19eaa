/*
 * Runs embedded Tomcat on an ephemeral port with a root context, one CXF JAX-RS servlet mapped
 * under /api, and two resource classes named through an init parameter. It prints the bound port
 * on a "PORT" line, then waits for the server to stop.
 */
package example.mappings;

import java.io.File;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;

/** The application: CXF JAX-RS services in its servlet on embedded Tomcat, under /api. */
public final class CxfApp {
  public static void main(String[] args) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(args[0]);
    tomcat.setPort(0);
    Context context = tomcat.addContext("", new File(args[0]).getAbsolutePath());
    Wrapper servlet = Tomcat.addServlet(context, "cxf", new CXFNonSpringJaxrsServlet());
    // The servlet reads the resource classes from this comma-separated list of class names.
    servlet.addInitParameter("jaxrs.serviceClasses", Users.class.getName() + "," + Orders.class.getName());
    // Makes Tomcat initialise the servlet when it starts rather than on the first request.
    servlet.setLoadOnStartup(1);
    context.addServletMappingDecoded("/api/*", "cxf");
    // Creates the default connector, so start binds the port 0 set above and the real port is read
    // back after start.
    tomcat.getConnector();
    tomcat.start();
    System.out.println("PORT " + tomcat.getConnector().getLocalPort());
    tomcat.getServer().await();
  }

  @Path("/users")
  public static class Users {
    @GET
    @Path("/{id}")
    @Produces("text/html")
    public String user(@PathParam("id") String id) {
      return "user " + id;
    }
  }

  @Path("/orders/{orderId}")
  public static class Orders {
    @GET
    @Path("/items/{itemId}")
    @Produces("text/html")
    public String item(@PathParam("orderId") String orderId, @PathParam("itemId") String itemId) {
      // GET /api/orders/7/items/3 gives "item 3 of order 7".
      return "item " + itemId + " of order " + orderId;
    }
  }
}
