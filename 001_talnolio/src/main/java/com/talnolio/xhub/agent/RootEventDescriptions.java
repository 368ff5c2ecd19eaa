/*
 * Maps each SourceInfo subtype to its EventDescription through an ordered instanceof chain: HTTP,
 * custom endpoint, JMS, RabbitMQ, scheduled task, Quartz. Pair collections go through
 * NameValuePairs, each behind a null check so that an absent collection stays null. Scalar fields
 * are copied unchanged.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.CustomEndpointDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.EventDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.HttpDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.JmsDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.QuartzDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.RabbitMqDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.descriptions.ScheduledTaskDescription;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.ClassMethod;
import com.talnolio.xhub.agent.bundled.xrprotocol.stack.EndpointMethod;
import com.talnolio.xrebel.sdk.protocol.source.CustomEndpointInfo;
import com.talnolio.xrebel.sdk.protocol.source.HttpQueryInfo;
import com.talnolio.xrebel.sdk.protocol.source.JmsInfo;
import com.talnolio.xrebel.sdk.protocol.source.QuartzInfo;
import com.talnolio.xrebel.sdk.protocol.source.RabbitMessageInfo;
import com.talnolio.xrebel.sdk.protocol.source.ScheduledTaskInfo;
import com.talnolio.xrebel.sdk.protocol.source.SourceInfo;

/**
 * The description of the root event of a request: what came in (an HTTP request with its
 * response, a message, a scheduled run, a custom entry point). Null for other kinds of work.
 */
public class RootEventDescriptions {

  /**
   * A null info matches no instanceof test and falls through to the final null.
   */
  public static EventDescription describe(SourceInfo info) {
    if (info instanceof HttpQueryInfo) {
      HttpQueryInfo http = (HttpQueryInfo) info;
      // Request headers, query parameters and response headers are converted separately, and any
      // that is absent stays null rather than empty.
      return new HttpDescription(
          http.method,
          http.url,
          http.contextPath,
          http.requestHeaders != null ? NameValuePairs.fromHeaders(http.requestHeaders) : null,
          http.requestBody,
          http.queryParams != null ? NameValuePairs.fromHeaders(http.queryParams) : null,
          http.responseHeaders != null ? NameValuePairs.fromHeaders(http.responseHeaders) : null,
          http.responseBody,
          http.responseCode,
          http.responseMessage);
    }
    if (info instanceof CustomEndpointInfo) {
      CustomEndpointInfo custom = (CustomEndpointInfo) info;
      // The endpoint's class and method names are paired into one ClassMethod.
      return new CustomEndpointDescription(new ClassMethod(custom.endpointClass, custom.endpointMethod));
    }
    if (info instanceof JmsInfo) {
      JmsInfo jms = (JmsInfo) info;
      // JMS headers, properties and map body become name/value pairs, while the text body is
      // passed as it is.
      return new JmsDescription(
          jms.className,
          jms.messageClassName,
          jms.messageType,
          jms.destination,
          jms.headers != null ? NameValuePairs.fromHeaders(jms.headers) : null,
          jms.properties != null ? NameValuePairs.fromHeaders(jms.properties) : null,
          jms.messageText,
          jms.messageMap != null ? NameValuePairs.fromHeaders(jms.messageMap) : null);
    }
    if (info instanceof RabbitMessageInfo) {
      RabbitMessageInfo rabbit = (RabbitMessageInfo) info;
      // For messages from RabbitMqInfo, the consumer class and method are null on the publish
      // side, so the consumer object may hold nulls. Properties come before headers here, the
      // reverse of their order in the RabbitMessageInfo constructor.
      return new RabbitMqDescription(
          new RabbitMqDescription.RabbitMqConsumer(rabbit.consumerClass, rabbit.consumerMethod, null),
          rabbit.exchange,
          rabbit.routingKey,
          rabbit.body,
          rabbit.properties != null ? NameValuePairs.fromHeaders(rabbit.properties) : null,
          rabbit.headers != null ? NameValuePairs.fromHeaders(rabbit.headers) : null);
    }
    if (info instanceof ScheduledTaskInfo) {
      ScheduledTaskInfo task = (ScheduledTaskInfo) info;
      // Joins package and class with a dot, so package app.jobs and class Cleanup give
      // app.jobs.Cleanup. A null or empty package leaves just the class name.
      String clazz = task.packageName == null || task.packageName.isEmpty() ? task.className : task.packageName + "." + task.className;
      // The method is always named run. The schedule type is converted by enum name, so every
      // source constant needs a ScheduleType constant of the same name, or valueOf throws
      // IllegalArgumentException.
      return new ScheduledTaskDescription(
          new EndpointMethod(clazz, "run", null),
          task.scheduleType != null ? ScheduledTaskDescription.ScheduleType.valueOf(task.scheduleType.name()) : null,
          task.initialDelay,
          task.period);
    }
    if (info instanceof QuartzInfo) {
      QuartzInfo quartz = (QuartzInfo) info;
      // The job object is always built, even when its fields are null. The trigger object is built
      // only when a trigger name or trigger class is present.
      return new QuartzDescription(
          new QuartzDescription.QuartzObject(quartz.jobName, quartz.jobKey, quartz.jobClass,
              quartz.jobParameters != null ? NameValuePairs.fromHeaders(quartz.jobParameters) : null),
          quartz.triggerName != null || quartz.triggerClass != null ? new QuartzDescription.QuartzObject(quartz.triggerName,
              quartz.triggerKey, quartz.triggerClass, quartz.triggerParameters != null ? NameValuePairs.fromHeaders(quartz.triggerParameters) : null) : null,
          quartz.schedulerName,
          quartz.schedulerInstanceId);
    }
    // Any other kind of SourceInfo gets no description.
    return null;
  }
}
