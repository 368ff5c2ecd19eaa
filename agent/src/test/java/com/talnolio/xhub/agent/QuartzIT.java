package com.talnolio.xhub.agent;

import static org.junit.Assert.assertTrue;

import example.messaging.ReportJob;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * An application started under the agent and pointed at the stand-in hub (stubs/hub) runs a Quartz
 * 2.3 scheduler whose trigger fires a job twice: the hub receives one event per run, named by the
 * job class, with the job, trigger and scheduler.
 */
public class QuartzIT {

  private AgentRun run;

  @Before
  public void startHub() throws Exception {
    run = AgentRun.startHub("quartz-it");
  }

  @After
  public void stop() throws Exception {
    run.stop();
  }

  @Test
  public void eachJobRunIsAnEventNamedByTheJobClass() throws Exception {
    run.startApplication(run.agentCommand("quartz-it", "-Duser.home=" + run.directory("home")),
        System.getProperty("java.class.path"), App.class.getName(), "300000");
    // (?s) lets .* span the line breaks between the two outputs, so the pattern matches only once
    // both runs have printed.
    run.waitForOutput("(?s)job ran.*job ran", 120, "two runs of the job");

    for (String event : run.waitForRootEvents(ReportJob.class.getName(), 2)) {
      assertTrue(event, event.contains("\"summary\":{\"type\":\"quartz\",\"jobClass\":\"" + ReportJob.class.getName() + "\"}")
          && event.contains("\"endpointMethod\":\"execute\""));
      String description = AgentRun.descriptionHolding(event, "\"schedulerName\":\"reports\"");
      // withIdentity with a name only puts the job in Quartz's default group DEFAULT, which gives
      // the key "DEFAULT.daily-report"; the pdf parameter comes from usingJobData.
      assertTrue(description, description.contains("\"job\":{\"name\":\"daily-report\",\"key\":\"DEFAULT.daily-report\","
          + "\"parameters\":[{\"name\":\"format\",\"value\":\"pdf\"}],\"class\":\"" + ReportJob.class.getName() + "\"}"));
      assertTrue(description, description.contains("\"trigger\":{\"name\":\"every-300ms\",\"key\":\"DEFAULT.every-300ms\""));
    }
  }

  /** The application: a scheduler firing the job twice, 300 ms apart. */
  public static final class App {
    public static void main(String[] args) throws Exception {
      Properties settings = new Properties();
      settings.setProperty("org.quartz.scheduler.instanceName", "reports");
      // With one worker thread the two firings run one after the other, never at once.
      settings.setProperty("org.quartz.threadPool.threadCount", "1");
      settings.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
      Scheduler scheduler = new StdSchedulerFactory(settings).getScheduler();
      scheduler.scheduleJob(JobBuilder.newJob(ReportJob.class).withIdentity("daily-report").usingJobData("format", "pdf").build(),
          TriggerBuilder.newTrigger().withIdentity("every-300ms").startNow()
              .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(300).withRepeatCount(1)).build());
      scheduler.start();
      // args[0] is 300000 from the test, so the process keeps running long after both runs.
      Thread.sleep(Long.parseLong(args[0]));
      scheduler.shutdown();
    }
  }
}
