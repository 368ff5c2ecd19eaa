/*
 * Supplies one detector that tries the traditional WebSphere version file first and the Liberty
 * version files second, building a WAS container from whichever is read.
 */
package com.talnolio.xhub.agent;

import java.util.Arrays;
import java.util.Collection;

/**
 * Recognises WebSphere from properties/version/WAS.product (traditional) or lib/versions/*.properties (Liberty).
 */
public class WebSphereIdentifier extends ServerIdentifier {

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
    // Only an IdentificationException from the WAS.product step moves on to the Liberty files; one
    // thrown by the fallback reaches the caller.
    try {
      version = find(getContext().readFile("properties", "version", "WAS.product"), "<version>\\s*([\\d.]+)\\s*</version>");
    } catch (IdentificationException e) {
      version = find(getContext().readFile("lib", "versions", "*.properties"), "com.ibm.websphere.productVersion=([\\d.]+)");
    }
    // A null version from whichever branch ran yields no container.
    return version == null ? null : new Container(ServerType.WAS, ServerVersion.parse(version));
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
