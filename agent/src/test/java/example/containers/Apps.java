/*
 * Small server programs for the container tests, each built on a different server library, and the
 * shared helpers they use. Each main builds its server and mounts a greeting handler at /hello and
 * a failing one at /fail. It starts the server, passes the listening port to writePort so a
 * waiting caller can read it from a file, then blocks or leaves the server's threads running.
 * Servers that take a port up front get one from freePort. Jetty binds port 0 and reads back the
 * port the system chose.
 */
package example.containers;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The applications of ContainerRequestsIT, one per server, each answering /hello with a greeting
 * and /fail with 500. They live outside com.talnolio.*, which the agent leaves alone. Each writes
 * its port to the file named last among its arguments once it listens.
 */
public final class Apps {

  /**
   * Holds only static helpers and nested classes, so it is never instantiated.
   */
  private Apps() {
  }

  /** Writes the port to the file named last among the arguments, once the server listens. */
  public static void writePort(String[] args, int port) throws IOException {
    // Only the last argument is read here; Resin also takes its root folder from args[0]. An empty
    // argument array fails here with an index error.
    Path file = Paths.get(args[args.length - 1]);
    // The number goes to a sibling ".tmp" file first and is moved afterwards, so the named file
    // only appears once its whole content is written. The move has no replace option, so it throws
    // if the target file already exists.
    Path written = Files.write(Paths.get(file + ".tmp"), String.valueOf(port).getBytes(StandardCharsets.UTF_8));
    Files.move(written, file);
    System.out.println("app started on " + port);
  }

  /**
   * Binds a socket to port 0 so the system picks an unused port, reads that port and closes the
   * socket when the try block ends, leaving the port for the caller to bind.
   */
  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Greets by the name given. */
  public static final class HelloServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.setContentType("text/html");
      // getParameter gives null when the query has no name, and string concatenation turns that
      // into "hello null"; "?name=Ann" gives "hello Ann".
      resp.getWriter().write("hello " + req.getParameter("name"));
    }
  }

  /** Fails with 500. */
  public static final class FailServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.setStatus(500);
      resp.setContentType("text/html");
      resp.getWriter().write("failed");
    }
  }

  /** Jetty 9.4 with a context /shop holding the two servlets. */
  public static final class JettyApp {
    public static void main(String[] args) throws Exception {
      // Port 0 makes Jetty's connector bind whatever port the system hands out; the real number is
      // read from the first connector only after start.
      org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server(0);
      org.eclipse.jetty.servlet.ServletContextHandler context = new org.eclipse.jetty.servlet.ServletContextHandler();
      context.setContextPath("/shop");
      context.addServlet(HelloServlet.class, "/hello");
      context.addServlet(FailServlet.class, "/fail");
      server.setHandler(context);
      server.start();
      writePort(args, ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort());
      server.join();
    }
  }

  /** Spark 2.9 with two routes. */
  public static final class SparkApp {
    public static void main(String[] args) throws Exception {
      // Set before the first route is defined, because defining a route starts Spark's server.
      spark.Spark.port(freePort());
      spark.Spark.get("/hello", (req, resp) -> {
        resp.type("text/html");
        return "hello " + req.queryParams("name");
      });
      spark.Spark.get("/fail", (req, resp) -> {
        resp.status(500);
        resp.type("text/html");
        return "failed";
      });
      // Blocks until Spark is listening, so the port written next already accepts connections.
      spark.Spark.awaitInitialization();
      writePort(args, spark.Spark.port());
    }
  }

  /** Grizzly 2.4 with two handlers. */
  public static final class GrizzlyApp {
    public static void main(String[] args) throws Exception {
      // A null document root means no static files are served; the server binds to localhost only,
      // and its listener gets the name looked up after start.
      org.glassfish.grizzly.http.server.HttpServer server =
          org.glassfish.grizzly.http.server.HttpServer.createSimpleServer(null, "localhost", freePort());
      server.getServerConfiguration().addHttpHandler(new org.glassfish.grizzly.http.server.HttpHandler() {
        @Override
        public void service(org.glassfish.grizzly.http.server.Request request, org.glassfish.grizzly.http.server.Response response)
            throws Exception {
          response.setContentType("text/html");
          response.getWriter().write("hello " + request.getParameter("name"));
        }
      }, "/hello");
      server.getServerConfiguration().addHttpHandler(new org.glassfish.grizzly.http.server.HttpHandler() {
        @Override
        public void service(org.glassfish.grizzly.http.server.Request request, org.glassfish.grizzly.http.server.Response response)
            throws Exception {
          response.setStatus(500);
          response.setContentType("text/html");
          response.getWriter().write("failed");
        }
      }, "/fail");
      server.start();
      writePort(args, server.getListener("grizzly").getPort());
      // Waits for the current thread to end, which never happens, so main stays blocked while
      // Grizzly serves.
      Thread.currentThread().join();
    }
  }

  /** Resin 4, embedded, with a web application /shop holding the two servlets. */
  public static final class ResinApp {
    public static void main(String[] args) throws Exception {
      // Resin's HTTP port is fixed when it is added, so a free port is chosen before the server
      // exists.
      int port = freePort();
      com.caucho.resin.ResinEmbed resin = new com.caucho.resin.ResinEmbed();
      resin.setRootDirectory(args[0]);
      resin.addPort(new com.caucho.resin.HttpEmbed(port));
      // The web app's folder lies under the same root folder given in args[0].
      com.caucho.resin.WebAppEmbed webApp = new com.caucho.resin.WebAppEmbed("/shop", args[0] + "/shop");
      // Each servlet is registered by class name under a servlet name, and the mapping on the next
      // line refers to it by that name.
      webApp.addServlet(new com.caucho.resin.ServletEmbed(HelloServlet.class.getName(), "hello"));
      webApp.addServletMapping(new com.caucho.resin.ServletMappingEmbed("hello", "/hello"));
      webApp.addServlet(new com.caucho.resin.ServletEmbed(FailServlet.class.getName(), "fail"));
      webApp.addServletMapping(new com.caucho.resin.ServletMappingEmbed("fail", "/fail"));
      resin.addWebApp(webApp);
      resin.start();
      writePort(args, port);
      resin.join();
    }
  }
}
