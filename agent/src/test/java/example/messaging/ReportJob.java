package example.messaging;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/** A Quartz job that records each run. */
public class ReportJob implements Job {
  @Override
  public void execute(JobExecutionContext context) {
    Work.record(context.getJobDetail().getKey().getName());
    System.out.println("job ran");
  }
}
