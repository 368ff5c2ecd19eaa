/*
 * Recognises Jetty from the context's own manifest attributes rather than a named jar: if the
 * Implementation-Vendor value contains "Jetty", the result is a JETTY container with the parsed
 * Implementation-Version. ContainerIdentifier uses it in the standalone pass on the marker jar's
 * directory.
 */
package com.talnolio.xhub.agent;

import java.util.Arrays;
import java.util.Collection;
import java.util.jar.Attributes;

public class JettyVendorIdentifier extends ServerIdentifier {

    private final Collection<ServerIdentifier.Detector> containerDetectors =
        Arrays.asList(new ServerIdentifier.Detector[]{
            new ServerIdentifier.Detector() {
                @Override
                public Container detect() {
                    return detectJettyVersion();
                }
            }
        });

    /**
     * Detect version of Jetty container. By checking manifest file.
     *
     * @return Top level container server info
     */
    private Container detectJettyVersion() {
        String implementationTitle = getContext().getAttribute(Attributes.Name.IMPLEMENTATION_VENDOR.toString());
        // The version is read and trimmed before the vendor check, so it is fetched even when the
        // result is null.
        String implementationVersion = ManifestUtils.afterColon(
            getContext().getAttribute(Attributes.Name.IMPLEMENTATION_VERSION.toString())
        );

        // contains is case-sensitive: a vendor of "X Jetty" matches, "jetty" does not.
        if (implementationTitle.contains("Jetty")) {
            return new Container(ServerType.JETTY, ServerVersion.parse(implementationVersion));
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
