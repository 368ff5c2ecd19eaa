/*
 * Runs embedded Tomcat on an ephemeral port with a Jersey servlet mapped under /api. The resource
 * classes are handed to a ResourceConfig directly rather than through init parameters. It prints
 * the bound port on a "PORT" line, then waits.
 */
package example.mappings;

import java.io.File;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/** The application: Jersey resources in a servlet on embedded Tomcat, under /api. */
public final class JerseyApp {
  public static void main(String[] args) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(args[0]);
    tomcat.setPort(0);
    Context context = tomcat.addContext("", new File(args[0]).getAbsolutePath());
    // The ResourceConfig carries all three resource classes, and Jersey builds an instance per
    // request.
    Tomcat.addServlet(context, "jersey", new ServletContainer(new ResourceConfig(Users.class, Orders.class, Comets.class)));
    context.addServletMappingDecoded("/api/*", "jersey");
    tomcat.getConnector();
    tomcat.start();
    System.out.println("PORT " + tomcat.getConnector().getLocalPort());
    tomcat.getServer().await();
  }

  /**
   * JAX-RS ignores leading and trailing slashes in path values, so "users" matches the same as
   * "/users".
   */
  @Path("users")
  public static class Users {
    @GET
    @Path("{id}")
    public String user(@PathParam("id") String id) {
      return "user " + id;
    }
  }

  @Path("/orders/{orderId}")
  public static class Orders {
    @GET
    @Path("/items/{itemId}")
    public String item(@PathParam("orderId") String orderId, @PathParam("itemId") String itemId) {
      return "item " + itemId + " of order " + orderId;
    }
  }

  /** A class path with a trailing slash and a method path with a leading one. */
  @Path("/comets/")
  public static class Comets {
    @GET
    @Path("/{comet}")
    public String comet() {
      return "a comet";
    }
  }
}
