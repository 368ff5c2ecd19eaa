/*
 * Builds a one-line text signature for an event summary, with the format chosen by the summary's
 * runtime type. DefaultEntryPointNameResolver matches configured patterns against this text. Any
 * other type, including null (for which every instanceof test fails), throws
 * IllegalArgumentException.
 */
package com.talnolio.xrebel.customprofiling;

import com.talnolio.xhub.agent.bundled.protocol.summaries.CustomEndpointSummary;
import com.talnolio.xhub.agent.bundled.protocol.summaries.EventSummary;
import com.talnolio.xhub.agent.bundled.protocol.summaries.HttpSummary;
import com.talnolio.xhub.agent.bundled.protocol.summaries.JmsSummary;
import com.talnolio.xhub.agent.bundled.protocol.summaries.QuartzSummary;
import com.talnolio.xhub.agent.bundled.protocol.summaries.RabbitMqSummary;
import com.talnolio.xhub.agent.bundled.protocol.summaries.ScheduledTaskSummary;

import java.util.Locale;

public class EventSummaryNames {
    public static String describe(EventSummary summary) {
        if (summary instanceof HttpSummary) {
            HttpSummary http = (HttpSummary) summary;
            // The method is upper-cased with Locale.ENGLISH so the result does not depend on the
            // default locale. Example: "get" and "/a" give "GET /a".
            return http.method.toUpperCase(Locale.ENGLISH) + " " + http.url;
        } else if (summary instanceof JmsSummary) {
            JmsSummary jms = (JmsSummary) summary;
            // Listener and destination are joined by a left-arrow character; the RabbitMQ branch
            // below uses the same format.
            return jms.listenerClass + " \u2190 " + jms.destination;
        } else if (summary instanceof RabbitMqSummary) {
            RabbitMqSummary queueEvent = (RabbitMqSummary) summary;
            return queueEvent.consumerClass + " \u2190 " + queueEvent.exchange;
        } else if (summary instanceof QuartzSummary) {
            QuartzSummary quartz = (QuartzSummary) summary;
            // Quartz and scheduled-task signatures are the bare class name, so their patterns
            // match on the class alone.
            return quartz.jobClass;
        } else if (summary instanceof ScheduledTaskSummary) {
            ScheduledTaskSummary scheduledTask = (ScheduledTaskSummary) summary;
            return scheduledTask.taskClass;
        } else if (summary instanceof CustomEndpointSummary) {
            CustomEndpointSummary customEndpoint = (CustomEndpointSummary) summary;
            // Example: "com.example.Job" and "run" give "com.example.Job.run()".
            return customEndpoint.endpointClass + "." + customEndpoint.endpointMethod + "()";
        }

        throw new IllegalArgumentException("Unsupported event summary type: " + summary);
    }
}
