package example.messaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/** A task that records each run and shuts its executor down after the given number of runs. */
public class Tick implements Runnable {
  private final AtomicInteger runsLeft;
  private final ExecutorService executor;

  public Tick(int runs, ExecutorService executor) {
    this.runsLeft = new AtomicInteger(runs);
    this.executor = executor;
  }

  @Override
  public void run() {
    Work.record("tick");
    if (runsLeft.decrementAndGet() == 0) {
      executor.shutdown();
      System.out.println("ran 3 times");
    }
  }
}
