/*
 * Supplies one detector that reads lib/.version and builds a VIRGO container from the
 * virgo.server.version value, for example 3.6.4.RELEASE from virgo.server.version=3.6.4.RELEASE.
 */
package com.talnolio.xhub.agent;

import java.util.Arrays;
import java.util.Collection;

/**
 * Recognises Virgo from lib/.version.
 */
public class VirgoIdentifier extends ServerIdentifier {

  private final Collection<Detector> containerDetectors = Arrays.asList(new Detector[]{
    new Detector() {
      @Override
      public Container detect() {
        return detectVersion();
      }
    }
  });

  private Container detectVersion() {
    String version = find(getContext().readFile("lib", ".version"), "virgo\\.server\\.version=([\\w.]+)");
    // A null match gives no container rather than one without a version.
    return version == null ? null : new Container(ServerType.VIRGO, ServerVersion.parse(version));
  }

  @Override
  public Collection<Detector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public Container detectServerTypeOnly(ServerScan scan) {
    // Returns null: no type-only detection, Virgo is recognised only with its version.
    return null;
  }
}
