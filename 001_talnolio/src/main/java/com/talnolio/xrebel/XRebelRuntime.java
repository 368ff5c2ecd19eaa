package com.talnolio.xrebel;

/** Exposes various properties of the XRebel runtime. */
public interface XRebelRuntime {

    /** Returns the version. */
    String getVersion();

    /** Returns the build number. */
    String getBuildNumber();

    /** Returns the path of the XRebel home directory. */
    String getHomeDirectory();

    /** Returns the vendor of the Java runtime. */
    String getVendor();

    /** Returns the description of the Java runtime. */
    String getDescription();

    /** Tells this runtime's files apart from other runtimes' in a shared directory: the build number. */
    default String getInstanceId() {
        return getBuildNumber();
    }

    /** The time in milliseconds when this interface was initialized. */
    long startTime = System.currentTimeMillis();

}
