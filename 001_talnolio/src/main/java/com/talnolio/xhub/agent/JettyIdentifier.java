/*
 * Recognises Jetty through two detectors handed to the ServerIdentifier base class. The first
 * reads Main-Class and Implementation-Version from start.jar. The second recognises a directory
 * inside a jetty-maven-plugin folder and reads the version from the matching plugin jar.
 * identifyContainer wraps the base lookup and turns any Throwable into a null answer, so a failing
 * Jetty check never propagates to the caller's scan.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.jar.Attributes;

public class JettyIdentifier extends ServerIdentifier {

    private static final Logger log = LoggerFactory.getLogger("JettyIdentifier");

    /**
     * Built per instance in this fixed order and returned as is by getContainerDetectors;
     * Arrays.asList makes the list fixed-size.
     */
    private final Collection<ServerIdentifier.Detector> containerDetectors =
        Arrays.asList(new ServerIdentifier.Detector[]{
            new ServerIdentifier.Detector() {
                @Override
                public Container detect() {
                    return detectJettyVersion();
                }
            },
            new ServerIdentifier.Detector() {
                @Override
                public Container detect() {
                    return detectJettyMavenVersion();
                }
            }
        });

    @Override
    public Container identifyContainer(File startDir) {
        try {
            log.debug("Checking Jetty");
            Container container = super.identifyContainer(startDir);
            log.debug("Jetty check done. Answer is " + container);
            return container;
        } catch (Throwable t) {
            log.error("Failed check for Jetty", t);
            return null;
        }
    }

    private Container detectJettyVersion() {
        try {
            log.debug("detectJettyVersion");
            // Main-Class is read first; afterColon keeps only the trimmed text after the first
            // colon.
            String mainClass = ManifestUtils.afterColon(getContext().getJarAttribute(Attributes.Name.MAIN_CLASS.toString(), "start.jar"));
            String version = null;
            try {
                version = ManifestUtils.afterColon(getContext().getJarAttribute(Attributes.Name.IMPLEMENTATION_VERSION.toString(), "start.jar"));
            } catch (IdentificationException e) {
                version = ManifestUtils.afterColon(getContext().getJarAttribute("implementation-version", "start.jar"));
            }

            // Only these two launcher classes count as Jetty; any other main class gives null even
            // though the version was already read.
            if (!mainClass.equals("org.eclipse.jetty.start.Main")
                && !mainClass.equals("org.mortbay.start.Main")) {

                return null;
            }

            return new Container(ServerType.JETTY, ServerVersion.parse(version));
        } catch (IdentificationException e) {
            log.debug("Server setup exception:" + e.getMessage());
            throw e;
        } catch (RuntimeException e) {
            log.debug("Got exception", e);
            throw e;
        }
    }

    private Container detectJettyMavenVersion() {
        try {
            log.debug("detectJettyMavenVersion");
            File context = getContext().getDirectory();
            // Without a context directory there is no plugin layout to inspect.
            if (context == null) {
                return null;
            }
            if (context.getParentFile() != null) {
                String parentName = context.getParentFile().getName();
                if (!parentName.equals("jetty-maven-plugin")) {
                    return null;
                }
                // E.g. a context directory .../jetty-maven-plugin/9.2.3 gives the jar name
                // jetty-maven-plugin-9.2.3.jar.
                String pseudoJar = parentName + "-" + context.getName() + ".jar";
                String version = ManifestUtils.afterColon(getContext().getJarAttribute(Attributes.Name.IMPLEMENTATION_VERSION.toString(), pseudoJar));

                return new Container(ServerType.JETTY, ServerVersion.parse(version));
            }
        } catch (IdentificationException e) {
            log.debug("Server setup exception:" + e.getMessage());
            throw e;
        } catch (RuntimeException e) {
            log.debug("Got exception", e);
            throw e;
        } catch (Throwable e) {
            // Checked exceptions and errors give null instead of propagating.
            return null;
        }

        // Reached when the context directory has no parent.
        return null;
    }

    @Override
    public Collection<ServerIdentifier.Detector> getContainerDetectors() {
        return containerDetectors;
    }

    @Override
    public Container detectServerTypeOnly(ServerScan scan) {
        // Jetty has no type-only detection here; always null.
        return null;
    }

}
