/*
 * Runs a set of server identifiers against one directory and collects every container they report,
 * in identifier order.
 */
package com.talnolio.xhub.agent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class DirectoryIdentifier {

    private static ServerIdentifier[] defaultIdentifiers() {
        // Fresh instances on each call, so no two DirectoryIdentifier objects share default
        // identifiers.
        return new ServerIdentifier[] {
            new TomcatIdentifier(),
            new JBossIdentifier(),
            new JettyIdentifier(),
            new GlassfishIdentifier(),
            new WebLogicIdentifier(),
            new ResinIdentifier(),
            new WebSphereIdentifier(),
            new OC4JIdentifier(),
            new VirgoIdentifier()
        };
    }

    private final File dir;
    private final ServerIdentifier[] identifiers;

    /**
     * A null or empty identifier list falls back to the default set. A given array is kept as
     * passed, without copying.
     */
    DirectoryIdentifier(File dir, ServerIdentifier... identifiers) {
        this.dir = dir;

        if (identifiers == null || identifiers.length == 0) {
            this.identifiers = defaultIdentifiers();
        } else {
            this.identifiers = identifiers;
        }
    }

    /**
     * No exception handling here: an identifier that throws aborts the whole scan, and
     * ContainerIdentifier.identifyInDirectory catches it.
     */
    List<Container> identify() {
        List<Container> results = new ArrayList<Container>();
        for (ServerIdentifier id : this.identifiers) {
            Container info = id.identifyContainer(dir);
            if (info != null)
                results.add(info);
        }
        return results;
    }

}
