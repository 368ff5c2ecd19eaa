package com.talnolio.xhub.agent;

/**
 * An identified server: its type and version. A container created without a version has an empty
 * one.
 */
public class Container {

  private final ServerType type;
  private final ServerVersion version;

  public Container(ServerType type) {
    this(type, new ServerVersion(""));
  }

  public Container(ServerType type, ServerVersion version) {
    this.type = type;
    this.version = version != null ? version : new ServerVersion("");
  }

  public ServerType getType() {
    return type;
  }

  public ServerVersion getVersion() {
    return version;
  }

  @Override
  public String toString() {
    return type + " " + version;
  }
}
