/*
 * Finds, once at class initialization, the jar holding this class's own .class resource, and keeps
 * that jar and its parent directory in static fields that the setters can overwrite. The resource
 * URL comes from a replaceable AgentResourceLoader, and only a jar URL yields a file; otherwise
 * both fields start as null.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.AgentResourceLoader;
import com.talnolio.xrebel.util.ResourceUtils;
import com.talnolio.xrebel.util.SystemClassLoaderAgentResourceLoader;

import java.io.File;
import java.net.URL;

/**
 * Locates the agent JAR file: the file containing the URL of this class.
 */
public final class AgentLocator {

    private AgentLocator() {
    }

    /**
     * Must stay declared before jarFile, because static initializers run in textual order and
     * findJarFile reads this loader.
     */
    private static AgentResourceLoader resourceLoader = new SystemClassLoaderAgentResourceLoader();

    private static File jarFile = findJarFile();
    /**
     * Derived once from the initial jarFile; setJarFile does not update it.
     */
    private static File jarDir = jarFile == null ? null : jarFile.getParentFile();

    @SuppressWarnings("NullableProblems")
    public static File getJarPath() {
        return jarFile;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void setJarFile(File f) {
        jarFile = f;
    }

    @SuppressWarnings("NullableProblems")
    public static File getJarDir() {
        return jarDir;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void setJarDir(File jarDir) {
        AgentLocator.jarDir = jarDir;
    }

    @SuppressWarnings({ "UnusedDeclaration" })
    public static AgentResourceLoader getResourceLoader() {
        return resourceLoader;
    }

    /**
     * Replacing the loader after class initialization does not recompute jarFile or jarDir.
     */
    public static void setResourceLoader(AgentResourceLoader resourceLoader) {
        AgentLocator.resourceLoader = resourceLoader;
    }

    private static File findJarFile() {
        // Resource path of this class, for example com/talnolio/xrebel/AgentLocator.class.
        URL agentUrl = resourceLoader.getAgentResource(AgentLocator.class.getName().replace('.', '/') + ".class");

        return getFileFromJarUrl(agentUrl);
    }

    public static File getFileFromJarUrl(URL agentUrl) {
        // A non-jar URL, such as one for a class loaded from a directory, gives null.
        if (agentUrl != null && ResourceUtils.isJarURL(agentUrl)) {
            agentUrl = ResourceUtils.extractJarFileURL(agentUrl);
            return ResourceUtils.getFile(agentUrl);
        }

        return null;
    }

    /**
     * Returns 0 when no jar was found; File.lastModified also returns 0 for a missing file.
     */
    public static long getJarLastModified() {
        File f = jarFile;
        return f == null ? 0L : f.lastModified();
    }

}
