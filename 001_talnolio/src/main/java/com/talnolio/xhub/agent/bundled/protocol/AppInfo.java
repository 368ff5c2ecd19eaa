/*
 * Immutable description of an application: id, name, version, build and whether the build is a
 * checksum. The full constructor turns blank strings into null, withBuild derives a copy with a
 * new build, and validate checks the name against NAME_PATTERN. equals and hashCode compare all
 * five fields, so two instances built from " app " and "app" through the full constructor are
 * equal.
 */
package com.talnolio.xhub.agent.bundled.protocol;

import java.util.regex.Pattern;

public class AppInfo {

  /**
   * Application/Service identifier string.
   */
  public final String id;

  /**
   * Application/Service name.
   */
  public final String name;

  /**
   * Application/Service version.
   */
  public final String version;

  /**
   * Application build identifier.
   */
  public final String build;

  /**
   * Flag for build: if true, the build value is a checksum.
   */
  public final Boolean isBuildChecksum;

  /**
   * Anchored at both ends, so the whole name must match; for example "Order Service 2.1" (letters,
   * digits, spaces, dots) passes.
   */
  private static final String NAME_PATTERN = "^[ \\.\\p{Alnum}-_]+$";

  /**
   * For deserialization.
   */
  private AppInfo() {
    id = null;
    name = null;
    version = null;
    build = null;
    isBuildChecksum = null;
  }

  /**
   * Unlike the full constructor, the name is stored as given, without trimming or blank-to-null
   * conversion.
   */
  public AppInfo(String name) {
    this.id = null;
    this.name = name;
    this.version = null;
    this.build = null;
    this.isBuildChecksum = null;
  }

  /**
   * Each string goes through trimToNull, so " 1.0 " is stored as "1.0" and "   " as null;
   * isBuildChecksum is kept as passed and may be null.
   */
  public AppInfo(String id, String name, String version, String build, Boolean isBuildChecksum) {
    this.id = trimToNull(id);
    this.name = trimToNull(name);
    this.version = trimToNull(version);
    this.build = trimToNull(build);
    this.isBuildChecksum = isBuildChecksum;
  }

  /**
   * Pattern.matches compiles NAME_PATTERN on every call and succeeds only if the entire name
   * matches.
   */
  public boolean validate() {
    return Pattern.matches(NAME_PATTERN, name);
  }

  /**
   * Goes through the full constructor, so buildNr is trimmed too and every other field is
   * re-trimmed; the boolean is boxed, so the copy never has a null isBuildChecksum.
   */
  public AppInfo withBuild(String buildNr, boolean isChecksum) {
    return new AppInfo(this.id, this.name, this.version, buildNr, isChecksum);
  }

  /**
   * Standard 31-multiplier combination over build, id, isBuildChecksum, name and version, with
   * null fields contributing 0, which keeps it consistent with equals.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((build == null) ? 0 : build.hashCode());
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    result = prime * result + ((isBuildChecksum == null) ? 0 : isBuildChecksum.hashCode());
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((version == null) ? 0 : version.hashCode());
    return result;
  }

  /**
   * Requires the exact same runtime class, so a subclass instance never equals an AppInfo; a null
   * field equals only another null field.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    AppInfo other = (AppInfo) obj;
    if (build == null) {
      if (other.build != null)
        return false;
    } else if (!build.equals(other.build))
      return false;
    if (id == null) {
      if (other.id != null)
        return false;
    } else if (!id.equals(other.id))
      return false;
    if (isBuildChecksum == null) {
      if (other.isBuildChecksum != null)
        return false;
    } else if (!isBuildChecksum.equals(other.isBuildChecksum))
      return false;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    if (version == null) {
      if (other.version != null)
        return false;
    } else if (!version.equals(other.version))
      return false;
    return true;
  }

  /**
   * Returns null for null, empty or whitespace-only input, otherwise the trimmed string; for
   * example "  v2 " becomes "v2".
   */
  private static final String trimToNull(String str) {
    if (str != null) {
      str = str.trim();
      return str.isEmpty() ? null : str;
    }
    return null;
  }
}
