package example.loaders;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.jboss.modules.LocalModuleLoader;
import org.jboss.modules.Module;
import org.jboss.modules.ModuleLoader;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * An application whose code runs in a class loader of its own: it serves /stock on a local HTTP
 * server, packs StockCall with StockActivator into an OSGi bundle (started in the OSGi framework on
 * the class path: Felix or Equinox) or with StockTask into a JBoss Modules module (loaded by a
 * LocalModuleLoader), and prints what that code answered, or the failure. It then stays up.
 * Arguments: "osgi" or "jboss", a work folder.
 */
public final class LoaderApp {

  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/stock", ex -> {
      byte[] body = "3 in stock".getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    System.setProperty("stock.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/stock");

    Path work = Paths.get(args[1]);
    try {
      if (args[0].equals("osgi")) {
        Osgi.startBundle(work);
      } else {
        System.out.println("module answered: " + JBoss.runModule(work));
      }
    } catch (Throwable t) {
      System.out.println("failed:");
      t.printStackTrace(System.out);
    }
    System.out.println("done");
    Thread.sleep(Long.MAX_VALUE);
  }

  /** Kept apart so that a run without an OSGi framework never loads its types. */
  static final class Osgi {
    static void startBundle(Path work) throws Exception {
      Manifest manifest = new Manifest();
      Attributes main = manifest.getMainAttributes();
      main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
      main.putValue("Bundle-ManifestVersion", "2");
      main.putValue("Bundle-SymbolicName", "example.stock");
      main.putValue("Bundle-Version", "1.0.0");
      main.putValue("Bundle-Activator", StockActivator.class.getName());
      main.putValue("Import-Package", "org.osgi.framework");
      Path jar = pack(work.resolve("stock-bundle.jar"), manifest, StockCall.class, StockActivator.class);

      Map<String, String> config = new HashMap<>();
      config.put("org.osgi.framework.storage", work.resolve("osgi-storage").toString());
      config.put("org.osgi.framework.storage.clean", "onFirstInit");
      Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
      framework.start();
      System.out.println("framework started: " + framework.getClass().getName());
      Bundle bundle = framework.getBundleContext().installBundle(jar.toUri().toString());
      bundle.start();
    }
  }

  /** Kept apart so that a run without JBoss Modules never loads its types. */
  static final class JBoss {
    @SuppressWarnings("unchecked")
    static String runModule(Path work) throws Exception {
      Path modules = work.resolve("modules");
      Path moduleDir = Files.createDirectories(modules.resolve("example/stock/main"));
      Manifest manifest = new Manifest();
      manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      pack(moduleDir.resolve("stock.jar"), manifest, StockCall.class, StockTask.class);
      Files.write(moduleDir.resolve("module.xml"), ("<module xmlns=\"urn:jboss:module:1.9\" name=\"example.stock\">\n"
          + "  <resources><resource-root path=\"stock.jar\"/></resources>\n"
          + "</module>\n").getBytes(StandardCharsets.UTF_8));

      ModuleLoader loader = new LocalModuleLoader(new java.io.File[] {modules.toFile()});
      Module module = loader.loadModule("example.stock");
      return ((Callable<String>) module.getClassLoader().loadClass(StockTask.class.getName()).newInstance()).call();
    }
  }

  /** A jar holding the classes (read from this application's class path) under the manifest. */
  private static Path pack(Path jar, Manifest manifest, Class<?>... classes) throws IOException {
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
      for (Class<?> c : classes) {
        String name = c.getName().replace('.', '/') + ".class";
        out.putNextEntry(new JarEntry(name));
        try (InputStream in = LoaderApp.class.getClassLoader().getResourceAsStream(name)) {
          byte[] buffer = new byte[4096];
          for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
          }
        }
        out.closeEntry();
      }
    }
    return jar;
  }
}
