package com.talnolio.xrebel.sdk.appsourceinfo;

/**
 * The application is the one that holds this entry point class (a scheduled task, a message
 * listener, a custom entry point).
 */
public class EntryPointClassAppSourceInfo implements AppSourceInfo {
  public final Class<?> entryPointClass;

  public EntryPointClassAppSourceInfo(Class<?> entryPointClass) {
    this.entryPointClass = entryPointClass;
  }
}
