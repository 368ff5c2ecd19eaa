package example.body;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import example.containers.Apps;
import java.io.InputStream;
import java.util.stream.Collectors;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * A context /shop on embedded Tomcat 9 whose servlet reads the posted body from the request's
 * input stream (or its reader, by characters or by lines) and answers it back, with a header of
 * its own.
 */
public final class EchoApp {

  public static void main(String[] args) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(args[0]);
    tomcat.setPort(0);
    Context context = tomcat.addContext("/shop", null);
    Tomcat.addServlet(context, "echo", new EchoServlet());
    context.addServletMappingDecoded("/echo/*", "echo");
    tomcat.getConnector();
    tomcat.start();
    Apps.writePort(args, tomcat.getConnector().getLocalPort());
    tomcat.getServer().await();
  }

  /**
   * Answers the body it read, from the request's reader under /echo/reader, its lines joined by
   * "\n" under /echo/lines, else its stream.
   */
  public static final class EchoServlet extends HttpServlet {
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      String body;
      if ("/reader".equals(req.getPathInfo())) {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = req.getReader();
        for (int c; (c = reader.read()) >= 0; ) {
          text.append((char) c);
        }
        body = text.toString();
      } else if ("/lines".equals(req.getPathInfo())) {
        // BufferedReader.lines reads through readLine
        body = req.getReader().lines().collect(Collectors.joining("\n"));
      } else {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = req.getInputStream();
        byte[] buffer = new byte[7];
        for (int n; (n = in.read(buffer)) > 0; ) {
          bytes.write(buffer, 0, n);
        }
        body = bytes.toString("UTF-8");
      }
      resp.setContentType("text/html");
      resp.setHeader("X-Echo-Length", String.valueOf(body.length()));
      resp.getWriter().write("echo:" + body);
    }
  }
}
