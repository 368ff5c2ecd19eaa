/*
 * Holds a manifest's main attributes and derives the app version and build from them, each tagged
 * with the manifest location. QRebel attributes take precedence over XRebel-Hub ones; an attribute
 * absent under both names leaves that info absent. EMPTY has no location and no attributes, so
 * both infos are absent.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;

import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;

public class ManifestAppInfo {

  private static final Name APP_VERSION_ATTR = new Name("QRebel-App-Version");
  private static final Name APP_BUILD_ATTR = new Name("QRebel-App-Build");

  private static final Name HUB_APP_VERSION_ATTR = new Name("XRebel-Hub-App-Version");
  private static final Name HUB_APP_BUILD_ATTR = new Name("XRebel-Hub-App-Build");

  public static final ManifestAppInfo EMPTY = new ManifestAppInfo(Optional.<String>absent(), new Attributes(0));

  /**
   * Where exactly the manifest was located.
   */
  public final Optional<String> source;

  public final Optional<VersionInfo> versionInfo;

  public final Optional<BuildInfo> buildInfo;

  public final Attributes attributes;

  public ManifestAppInfo(Optional<String> source, Attributes attrs) {
    this.source = source;
    // or picks the first present value. For example, with no QRebel-App-Version but
    // XRebel-Hub-App-Version 2.0, the version is 2.0 with a MANIFEST source.
    this.versionInfo = getOptionalAttribute(attrs, APP_VERSION_ATTR)
        .or(getOptionalAttribute(attrs, HUB_APP_VERSION_ATTR))
        .transform(ManifestVersionFunction.of(source));

    // A manifest build is wrapped with a fixed priority of 75 by ManifestBuildFunction.
    this.buildInfo = getOptionalAttribute(attrs, APP_BUILD_ATTR)
        .or(getOptionalAttribute(attrs, HUB_APP_BUILD_ATTR))
        .transform(ManifestBuildFunction.of(source));

    this.attributes = attrs;
  }

  private static Optional<String> getOptionalAttribute(Attributes attrs, Name name) {
    return Optional.fromNullable(attrs.getValue(name));
  }

  /**
   * Copies every main attribute into a new map keyed by the attribute name's string form; changes
   * to the map do not affect the attributes.
   */
  public Map<String, String> toMap() {
    Map<String, String> map = new HashMap<String, String>();
    for (Map.Entry<Object, Object> attr : this.attributes.entrySet()) {
      map.put(attr.getKey().toString(), (String)attr.getValue());
    }
    return map;
  }
}
