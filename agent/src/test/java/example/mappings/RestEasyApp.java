/*
 * Runs embedded Tomcat on an ephemeral port with RESTEasy's dispatcher servlet mapped under /api.
 * The resource classes come from an Application subclass named in an init parameter. It prints the
 * bound port on a "PORT" line, then waits.
 */
package example.mappings;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Application;
import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

/** The application: RESTEasy resources in its dispatcher servlet on embedded Tomcat, under /api. */
public final class RestEasyApp {
  public static void main(String[] args) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(args[0]);
    tomcat.setPort(0);
    Context context = tomcat.addContext("", new File(args[0]).getAbsolutePath());
    Wrapper servlet = Tomcat.addServlet(context, "resteasy", new HttpServletDispatcher());
    // The dispatcher instantiates this Application subclass and asks it for the resource classes.
    servlet.addInitParameter("javax.ws.rs.Application", Resources.class.getName());
    // Tells RESTEasy to strip "/api" before matching, since the servlet is not mapped at the root.
    // Without it, resource paths would be matched against "/api/users/...".
    servlet.addInitParameter("resteasy.servlet.mapping.prefix", "/api");
    servlet.setLoadOnStartup(1);
    context.addServletMappingDecoded("/api/*", "resteasy");
    tomcat.getConnector();
    tomcat.start();
    System.out.println("PORT " + tomcat.getConnector().getLocalPort());
    tomcat.getServer().await();
  }

  public static class Resources extends Application {
    @Override
    public Set<Class<?>> getClasses() {
      // The classes are returned rather than instances, so JAX-RS creates a resource object per
      // request.
      return new HashSet<Class<?>>(Arrays.asList(Users.class, Orders.class));
    }
  }

  @Path("users")
  public static class Users {
    @GET
    @Path("{id}")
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
