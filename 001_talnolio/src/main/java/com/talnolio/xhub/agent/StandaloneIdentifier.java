/*
 * Builds a container straight from a ContainerMarker, using the marker's type and version, without
 * reading any files. ContainerIdentifier adds it last in its standalone pass.
 */
package com.talnolio.xhub.agent;

import java.util.Arrays;
import java.util.Collection;

public class StandaloneIdentifier extends ServerIdentifier {

    private final ContainerMarker info;

    private final Collection<ServerIdentifier.Detector> containerDetectors =
        Arrays.asList(new Detector[]{
            new Detector() {
                @Override
                public Container detect() {
                    return detectContainerVersion();
                }
            }
        });

    public StandaloneIdentifier(ContainerMarker info) {
        this.info = info;
    }

    private Container detectContainerVersion() {
        // A null marker gives no container.
        if (info != null) {
            // A null marker version becomes the empty string before ServerVersion is built.
            String version = info.version == null
                ? ""
                : info.version;
            return new Container(info.type, new ServerVersion(version));
        }
        return null;
    }

    @Override
    public Collection<ServerIdentifier.Detector> getContainerDetectors() {
        return containerDetectors;
    }

    @Override
    public Container detectServerTypeOnly(ServerScan scan) {
        return null;
    }
}
