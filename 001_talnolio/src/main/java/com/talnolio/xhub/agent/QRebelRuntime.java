/*
 * Supplies fixed product identifiers and reads version strings from the package metadata of its
 * own jar's manifest.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.XRebelRuntime;

public class QRebelRuntime implements XRebelRuntime {

  @Override public String getVersion() {
    return "QRebel";
  }

  @Override public String getBuildNumber() {
    return "qrebel-agent";
  }

  @Override public String getHomeDirectory() {
    // Combines the specification and implementation versions, for example "2.0 (2.0.1)"; a version
    // missing from the manifest appears as "null".
    return getVendor() + " (" + getDescription() + ")";
  }

  @Override public String getVendor() {
    return QRebelRuntime.class.getPackage().getSpecificationVersion();
  }

  @Override public String getDescription() {
    return QRebelRuntime.class.getPackage().getImplementationVersion();
  }

}
