/*
 * JVM facts read once at class load: IBM or OpenJ9 and JRockit detection from the VM vendor and
 * name properties, the VM version, and whether a security manager was installed at that moment.
 */
package com.talnolio.xrebel;

import com.talnolio.xhub.agent.SystemAccess;

public class JvmInfo {

    public static final boolean isIbmOrOpenJ9 = SystemAccess.getProperty("java.vm.vendor").contains("IBM Corporation") || SystemAccess.getProperty("java.vm.vendor").contains("OpenJ9");
    public static final boolean isJRockit = SystemAccess.getProperty("java.vm.name").contains("JRockit");
    public static final String jvmVersion = SystemAccess.getProperty("java.vm.version");
    public static final boolean hasSecurityManager = System.getSecurityManager() != null;
}
