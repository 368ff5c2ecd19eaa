package com.example.tracesapp;

import example.containers.Apps;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * The application of TracesIT, outside the agent's packages so that its methods are traced: a
 * context /traces with a servlet that hands a task to an executor, calls three of its methods (one
 * slow), throws and catches an exception whose stack it reads, then waits for the task; a servlet
 * that does none of these; one that calls a small method very often; one whose task fails inside a
 * FutureTask it runs itself; one that throws the same exception three times; two that hand a
 * task (a short one, one of 6 s) to an executor and answer at once; one that fails; and one that
 * waits for a new thread. All answer with pages
 * (text/html): the agent keeps the trace of a request without IO only for pages.
 */
public final class TracesApp {

  /**
   * Tomcat's own error log, turned off: it would read the stack of a servlet's exception itself,
   * so only the agent reads it from the request's error attribute.
   */
  private static final Logger CONTAINER_LOG = Logger.getLogger("org.apache.catalina.core");

  public static void main(String[] args) throws Exception {
    CONTAINER_LOG.setLevel(Level.OFF);
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(args[0]);
    tomcat.setPort(0);
    Context context = tomcat.addContext("/traces", null);
    Tomcat.addServlet(context, "work", new WorkServlet());
    context.addServletMappingDecoded("/work", "work");
    Tomcat.addServlet(context, "plain", new PlainServlet());
    context.addServletMappingDecoded("/plain", "plain");
    Tomcat.addServlet(context, "hot", new HotServlet());
    context.addServletMappingDecoded("/hot", "hot");
    Tomcat.addServlet(context, "inline", new InlineTaskServlet());
    context.addServletMappingDecoded("/inline", "inline");
    Tomcat.addServlet(context, "repeat", new RepeatServlet());
    context.addServletMappingDecoded("/repeat", "repeat");
    Tomcat.addServlet(context, "later", new LaterServlet(300));
    context.addServletMappingDecoded("/later", "later");
    Tomcat.addServlet(context, "never", new LaterServlet(6000));
    context.addServletMappingDecoded("/never", "never");
    Tomcat.addServlet(context, "fail", new FailServlet());
    context.addServletMappingDecoded("/fail", "fail");
    Tomcat.addServlet(context, "thread", new ThreadServlet());
    context.addServletMappingDecoded("/thread", "thread");
    tomcat.getConnector();
    tomcat.start();
    Apps.writePort(args, tomcat.getConnector().getLocalPort());
    tomcat.getServer().await();
  }

  public static final class WorkServlet extends HttpServlet {
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      Future<String> child = executor.submit(new ChildTask());
      StringBuilder out = new StringBuilder();
      out.append(stepOne()).append(stepTwo()).append(slowStep());
      try {
        failingStep();
      } catch (IllegalStateException e) {
        out.append(" caught at ").append(e.getStackTrace()[0].getMethodName());
      }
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

  /** Calls one method 300000 times, then waits: the method is by far the most invoked. */
  public static final class HotServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      int odd = 0;
      for (int i = 0; i < 300000; i++) {
        odd += hot(i);
      }
      pause(150);
      resp.setContentType("text/html");
      resp.getWriter().write("hot " + odd);
    }

    int hot(int i) {
      return i % 2 == 0 ? 0 : 1;
    }
  }

  /** Runs a FutureTask on the request's thread; its task fails and nobody reads the stack. */
  public static final class InlineTaskServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      FutureTask<String> task = new FutureTask<>(new FailingTask());
      task.run();
      String out;
      try {
        out = task.get();
      } catch (InterruptedException | ExecutionException e) {
        out = "task failed";
      }
      resp.setContentType("text/html");
      resp.getWriter().write(out);
    }
  }

  public static final class FailingTask implements Callable<String> {
    @Override
    public String call() {
      throw new UnsupportedOperationException("inline task failed");
    }
  }

  /** Throws and catches the same exception from the same place three times, reading its stack. */
  public static final class RepeatServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      int failed = 0;
      for (int i = 0; i < 3; i++) {
        try {
          check(i);
        } catch (IllegalArgumentException e) {
          failed += e.getStackTrace().length > 0 ? 1 : 0;
        }
      }
      resp.setContentType("text/html");
      resp.getWriter().write(failed + " failed");
    }

    void check(int i) {
      throw new IllegalArgumentException("check failed");
    }
  }

  /**
   * Hands a task of the given length to an executor and answers once it has started, without
   * waiting for its end (a task that starts after its request ended is not followed).
   */
  public static final class LaterServlet extends HttpServlet {
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final long millis;

    LaterServlet(long millis) {
      this.millis = millis;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      LaterTask task = new LaterTask(millis);
      executor.submit(task);
      try {
        task.started.await();
      } catch (InterruptedException e) {
        throw new ServletException(e);
      }
      resp.setContentType("text/html");
      resp.getWriter().write("later");
    }
  }

  public static final class LaterTask implements Runnable {
    private final CountDownLatch started = new CountDownLatch(1);
    private final long millis;

    LaterTask(long millis) {
      this.millis = millis;
    }

    @Override
    public void run() {
      started.countDown();
      pause(millis);
    }
  }

  /** Fails: its exception reaches the container, which answers 500. */
  public static final class FailServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
      throw new ServletException("servlet failed");
    }
  }

  /** Starts a thread for its work and waits for it to end. */
  public static final class ThreadServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      Thread worker = new Thread(new ThreadWork());
      worker.start();
      try {
        worker.join();
      } catch (InterruptedException e) {
        throw new ServletException(e);
      }
      resp.setContentType("text/html");
      resp.getWriter().write("thread");
    }
  }

  public static final class ThreadWork implements Runnable {
    @Override
    public void run() {
      pause(50);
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
