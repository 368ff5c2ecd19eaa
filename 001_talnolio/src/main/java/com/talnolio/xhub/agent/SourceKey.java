package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.sdk.appsourceinfo.AppSourceInfo;
import com.talnolio.xrebel.sdk.appsourceinfo.EntryPointClassAppSourceInfo;
import com.talnolio.xrebel.sdk.appsourceinfo.WebAppSourceInfo;

/**
 * The application a request belongs to, and the entry point class that led to it, if any.
 */
public class SourceKey {

  public final AppDescriptor descriptor;
  public final Optional<String> displayName;

  public SourceKey(AppDescriptor descriptor, Optional<String> displayName) {
    this.descriptor = descriptor;
    this.displayName = displayName;
  }

  /**
   * A web app comes from its servlet context; an entry point class from the class path entry that
   * holds it, or else from its class loader alone. Absent for any other source.
   */
  public static Optional<SourceKey> fromSourceInfo(AppSourceInfo sourceInfo) {
    if (sourceInfo instanceof WebAppSourceInfo) {
      return Optional.of(new SourceKey(WebApp.create(((WebAppSourceInfo) sourceInfo).servletContext), Optional.<String>absent()));
    }
    if (sourceInfo instanceof EntryPointClassAppSourceInfo) {
      Class<?> entryPointClass = ((EntryPointClassAppSourceInfo) sourceInfo).entryPointClass;
      ClassLoader loader = entryPointClass.getClassLoader();
      AppDescriptor descriptor = ClassPathApp.fromClassName(loader, entryPointClass.getName())
        .transform(app -> (AppDescriptor) app)
        .or(new PseudoApp(loader));
      return Optional.of(new SourceKey(descriptor, Optional.of(entryPointClass.getName())));
    }
    return Optional.absent();
  }
}
