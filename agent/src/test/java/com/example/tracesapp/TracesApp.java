package com.example.tracesapp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * The application of TracesIT, outside the agent's packages so that its methods are traced: a
 * context /traces with a servlet that calls three of its methods (one slow), throws and catches an
 * exception whose stack it reads, and waits for a task it hands to an executor; and a servlet that
 * does none of these. Both answer with pages (text/html): the agent keeps the trace of a request
 * without IO only for pages.
 */
public final class TracesApp {

  public static void main(String[] args) throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(args[0]);
    tomcat.setPort(0);
    Context context = tomcat.addContext("/traces", null);
    Tomcat.addServlet(context, "work", new WorkServlet());
    context.addServletMappingDecoded("/work", "work");
    Tomcat.addServlet(context, "plain", new PlainServlet());
    context.addServletMappingDecoded("/plain", "plain");
    tomcat.getConnector();
    tomcat.start();
    Path written = Files.write(Paths.get(args[1] + ".tmp"), String.valueOf(tomcat.getConnector().getLocalPort()).getBytes(StandardCharsets.UTF_8));
    Files.move(written, Paths.get(args[1]));
    System.out.println("app started");
    tomcat.getServer().await();
  }

  public static final class WorkServlet extends HttpServlet {
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      StringBuilder out = new StringBuilder();
      out.append(stepOne()).append(stepTwo()).append(slowStep());
      try {
        failingStep();
      } catch (IllegalStateException e) {
        out.append(" caught at ").append(e.getStackTrace()[0].getMethodName());
      }
      Future<String> child = executor.submit(new ChildTask());
      try {
        out.append(' ').append(child.get());
      } catch (Exception e) {
        throw new ServletException(e);
      }
      resp.setContentType("text/html");
      resp.getWriter().write(out.toString());
    }

    String stepOne() {
      pause(20);
      return "one";
    }

    String stepTwo() {
      pause(20);
      return " two";
    }

    String slowStep() {
      pause(400);
      return " slow";
    }

    void failingStep() {
      throw new IllegalStateException("step failed");
    }
  }

  public static final class ChildTask implements Callable<String> {
    @Override
    public String call() {
      pause(50);
      return "child";
    }
  }

  public static final class PlainServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.setContentType("text/html");
      resp.getWriter().write("plain");
    }
  }

  static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
