/*
 * Supplies one detector that reads the Implementation-Version manifest attribute of
 * server/lib/weblogic.jar and builds a WEBLOGIC container from it.
 */
package com.talnolio.xhub.agent;

import java.util.Arrays;
import java.util.Collection;

/**
 * Recognises WebLogic from the manifest of server/lib/weblogic.jar.
 */
public class WebLogicIdentifier extends ServerIdentifier {

  private final Collection<Detector> containerDetectors = Arrays.asList(new Detector[]{
    new Detector() {
      @Override
      public Container detect() {
        return detectVersion();
      }
    }
  });

  private Container detectVersion() {
    String version = getContext().getManifestAttribute("Implementation-Version", "server", "lib", "weblogic.jar");
    // Builds a container whenever the read returns, with the text first passed through
    // ManifestUtils.afterColon and then parsed.
    return new Container(ServerType.WEBLOGIC, ServerVersion.parse(ManifestUtils.afterColon(version)));
  }

  @Override
  public Collection<Detector> getContainerDetectors() {
    return containerDetectors;
  }

  @Override
  public Container detectServerTypeOnly(ServerScan scan) {
    // Returns null: no type-only detection for WebLogic.
    return null;
  }
}
