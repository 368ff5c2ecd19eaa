package com.talnolio.xhub.agent;

import java.io.File;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Identifies one kind of server from a directory or jar. The detectors run in order against a scan
 * of the given file; one that throws IdentificationException or returns null passes to the next,
 * and detectServerTypeOnly is the last resort.
 */
public abstract class ServerIdentifier {

  /**
   * One way of recognising the server, reading files through getContext().
   */
  public interface Detector {
    Container detect();
  }

  private ServerScan context;

  public Container identifyContainer(File file) {
    if (file == null) {
      return null;
    }
    context = new ServerScan(file);
    for (Detector detector : getContainerDetectors()) {
      try {
        Container container = detector.detect();
        if (container != null) {
          return container;
        }
      } catch (IdentificationException e) {
        // try the next detector
      }
    }
    try {
      return detectServerTypeOnly(context);
    } catch (IdentificationException e) {
      return null;
    }
  }

  public ServerScan getContext() {
    return context;
  }

  public abstract Collection<Detector> getContainerDetectors();

  public abstract Container detectServerTypeOnly(ServerScan scan);

  /**
   * First match of the pattern's group 1 in the text, or null.
   */
  static String find(String text, String regex) {
    Matcher matcher = Pattern.compile(regex).matcher(text);
    return matcher.find() ? matcher.group(1) : null;
  }
}
