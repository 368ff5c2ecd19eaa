/*
 * Identifies a Spring Boot application with a single detector that reads Spring-Boot-Version from
 * the scanned manifest.
 */
package com.talnolio.xhub.agent;

import java.util.Arrays;
import java.util.Collection;

/**
 * Recognises a Spring Boot application from the manifest of its own jar.
 */
public class StandaloneAppIdentifier extends ServerIdentifier {

  private final Collection<Detector> containerDetectors = Arrays.asList(new Detector[]{
    new Detector() {
      @Override
      public Container detect() {
        return detectVersion();
      }
    }
  });

  private Container detectVersion() {
    String version = getContext().getAttribute("Spring-Boot-Version");
    // The version text is taken after the colon and parsed into numeric parts.
    return new Container(ServerType.SPRINGBOOT, ServerVersion.parse(ManifestUtils.afterColon(version)));
  }

  @Override
  public Collection<Detector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public Container detectServerTypeOnly(ServerScan scan) {
    // Returns null: without the manifest version, no type is reported.
    return null;
  }
}
