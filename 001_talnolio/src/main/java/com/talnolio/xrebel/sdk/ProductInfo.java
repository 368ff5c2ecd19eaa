/*
 * Reports the product name and build details. Version and build timestamp come from the manifest
 * attributes of this class's package and fall back to "Unknown"; the build id comes from the
 * Implementation-Build attribute of the jar that c.getJarPath returns. Each value is cached in a
 * static field after the first lookup that yields one.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.c;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

public class ProductInfo {
    private static String productVersion;
    private static String buildTimestamp;
    private static String buildCommitId;

    public static String getProductName() {
        return "XRebel";
    }

    public static String getProductUnixName() {
        return "xrebel";
    }

    public static String getVersion() {
        if (productVersion == null) {
            productVersion = ProductInfo.class.getPackage().getSpecificationVersion();
            if (productVersion == null) {
                // Caching the fallback means a missing attribute is looked up only once.
                productVersion = "Unknown";
            }
        }

        return productVersion;
    }

    public static String getBuildTimestamp() {
        if (buildTimestamp == null) {
            buildTimestamp = ProductInfo.class.getPackage().getImplementationVersion();
            if (buildTimestamp == null) {
                buildTimestamp = "Unknown";
            }
        }

        return buildTimestamp;
    }

    public static String getBuildId() {
        if (buildCommitId == null) {
            // Unlike the other two getters, this one has no fallback. If the jar path is null, the
            // attribute is absent or reading fails, it returns null and tries the lookup again on
            // the next call.
            JarFile jarFile = null;
            try {
                File jarPath = c.getJarPath();
                if (jarPath != null) {
                    jarFile = new JarFile(jarPath);
                    buildCommitId = jarFile
                            .getManifest()
                            .getMainAttributes()
                            .getValue("Implementation-Build");
                }
            } catch (IOException e) {
                // ignore exceptions here
            } finally {
                try {
                    if (jarFile != null) {
                        jarFile.close();
                    }
                } catch (IOException e) {
                    // ignore exceptions when closing
                }
            }
        }

        return buildCommitId;
    }
}
