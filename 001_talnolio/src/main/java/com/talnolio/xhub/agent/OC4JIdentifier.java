/*
 * Gives ServerIdentifier a single detector, which reads the OC4J jar's manifest version through
 * the scan context that identifyContainer sets up.
 */
package com.talnolio.xhub.agent;

import java.util.Arrays;
import java.util.Collection;

/**
 * Recognises OC4J from the manifest of j2ee/home/oc4j.jar.
 */
public class OC4JIdentifier extends ServerIdentifier {

  private final Collection<Detector> containerDetectors = Arrays.asList(new Detector[]{
    new Detector() {
      @Override
      public Container detect() {
        return detectVersion();
      }
    }
  });

  private Container detectVersion() {
    // getContext() is set only once identifyContainer has begun a scan, so this works only when
    // called from its detector loop.
    String version = getContext().getManifestAttribute("Implementation-Version", "j2ee", "home", "oc4j.jar");
    return new Container(ServerType.OC4J, ServerVersion.parse(ManifestUtils.afterColon(version)));
  }

  @Override
  public Collection<Detector> getContainerDetectors() {
    return containerDetectors;
  }

  /**
   * There is no fallback, so when the manifest detector throws, identifyContainer returns null for
   * OC4J.
   */
  @Override
  public Container detectServerTypeOnly(ServerScan scan) {
    return null;
  }
}
