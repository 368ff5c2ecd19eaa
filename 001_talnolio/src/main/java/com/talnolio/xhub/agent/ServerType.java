package com.talnolio.xhub.agent;

/**
 * Application server types the container identification can report.
 */
public enum ServerType {
  UNKNOWN,
  SPRINGBOOT,
  VIRGO,
  JBOSS,
  GLASSFISH,
  TOMCAT,
  JETTY,
  OC4J,
  WAS,
  WEBLOGIC,
  RESIN
}
