/*
 * Offers one detector, which reads glassfish.jar's Bundle-Version and turns it into a GlassFish
 * container. detectServerTypeOnly always returns null.
 */
package com.talnolio.xhub.agent;

import java.util.Arrays;
import java.util.Collection;

/**
 * Recognises GlassFish from the manifest of modules/glassfish.jar.
 */
public class GlassfishIdentifier extends ServerIdentifier {

  private final Collection<Detector> containerDetectors = Arrays.asList(new Detector[]{
    new Detector() {
      @Override
      public Container detect() {
        return detectVersion();
      }
    }
  });

  private Container detectVersion() {
    String version;
    try {
      // Tries modules/glassfish.jar first.
      version = getContext().getManifestAttribute("Bundle-Version", "modules", "glassfish.jar");
    } catch (IdentificationException e) {
      // Falls back to the same jar under a glassfish directory. If this read also fails, its
      // IdentificationException leaves detect.
      version = getContext().getManifestAttribute("Bundle-Version", "glassfish", "modules", "glassfish.jar");
    }
    return new Container(ServerType.GLASSFISH, ServerVersion.parse(ManifestUtils.afterColon(version)));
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
