package example.custom;

/**
 * A plain batch program: its main imports some orders, sends a report and runs a clean-up step,
 * then ends.
 */
public final class NightlyJob {

  public static void main(String[] args) throws Exception {
    NightlyJob job = new NightlyJob();
    int imported = job.importOrders(3);
    String sent = job.sendReport("daily");
    Step cleanup = new CleanupStep();
    System.out.println("job done: " + imported + " orders, " + sent + ", " + cleanup.run("temp"));
  }

  int importOrders(int count) throws InterruptedException {
    Thread.sleep(50);
    return count;
  }

  String sendReport(String kind) throws InterruptedException {
    Thread.sleep(30);
    return kind + " report sent";
  }
}

/** A step of a job. */
interface Step {
  String run(String target) throws InterruptedException;
}

/** Clears what a job left behind. */
class CleanupStep implements Step {
  @Override
  public String run(String target) throws InterruptedException {
    Thread.sleep(20);
    return target + " cleared";
  }
}
