package example.loaders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Packed into the bundle or module that LoaderApp builds; {@link #ask} is named as a custom entry
 * point in the agent's profiling-config.xml.
 */
public class StockCall {

  /** GETs the URL with an HttpURLConnection; its answer. */
  public String ask(String url) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try (InputStream in = c.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  /** What the bundle or module prints: the answer and the loader that defined this class. */
  static String report() throws IOException {
    return new StockCall().ask(System.getProperty("stock.url")) + " (loaded by " + StockCall.class.getClassLoader().getClass().getName() + ")";
  }
}
