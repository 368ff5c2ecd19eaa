/*
 * Offers one detector: it reads the run.jar manifest first and falls back to version.txt.
 * detectServerTypeOnly always returns null.
 */
package com.talnolio.xhub.agent;

import java.util.Arrays;
import java.util.Collection;

/**
 * Recognises JBoss from bin/run.jar (up to 6) or version.txt (AS 7, WildFly).
 */
public class JBossIdentifier extends ServerIdentifier {

  private final Collection<Detector> containerDetectors = Arrays.asList(new Detector[]{
    new Detector() {
      @Override
      public Container detect() {
        return detectVersion();
      }
    }
  });

  private Container detectVersion() {
    try {
      // Only the text before the first space is parsed, so "6.1.0.Final (build)" gives
      // "6.1.0.Final".
      return new Container(ServerType.JBOSS, ServerVersion.parse(
          ManifestUtils.afterColon(getContext().getManifestAttribute("Implementation-Version", "bin", "run.jar")).split(" ")[0]));
    } catch (IdentificationException e) {
      // The pattern takes a digit-led run of word characters and dots after "version", e.g.
      // "version 7.1.1.Final" gives "7.1.1.Final". If nothing matches, find gives null and no
      // container is reported.
      String version = find(getContext().readFile("version.txt"), "version\\s+(\\d[\\w.]*)");
      return version == null ? null : new Container(ServerType.JBOSS, ServerVersion.parse(version));
    }
  }

  @Override
  public Collection<Detector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public Container detectServerTypeOnly(ServerScan scan) {
    return null;
  }
}
