package example.remote;

import example.containers.Apps;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * One of two linked applications on embedded Tomcat 9: /shop/front asks the other application's
 * /shop/stock (its base URL in -Dremote.url) with an HttpURLConnection and answers with what it got;
 * /shop/stock answers by itself. Arguments: Tomcat's folder, the file to write the port to.
 */
public final class LinkedApp {

  public static void main(String[] args) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(args[0]);
    tomcat.setPort(0);
    Context context = tomcat.addContext("/shop", null);
    Tomcat.addServlet(context, "front", new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("remote.url") + "/stock").openConnection();
        String answer;
        try (InputStream in = c.getInputStream()) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buffer = new byte[4096];
          for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
          }
          answer = new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        resp.setContentType("text/html");
        resp.getWriter().write("front: " + answer);
      }
    });
    context.addServletMappingDecoded("/front", "front");
    Tomcat.addServlet(context, "stock", new HttpServlet() {
      @Override
      protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("text/html");
        resp.getWriter().write("3 in stock");
      }
    });
    context.addServletMappingDecoded("/stock", "stock");
    tomcat.getConnector();
    tomcat.start();
    Apps.writePort(args, tomcat.getConnector().getLocalPort());
    tomcat.getServer().await();
  }
}
