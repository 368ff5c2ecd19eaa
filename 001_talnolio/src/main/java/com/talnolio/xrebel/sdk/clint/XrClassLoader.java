package com.talnolio.xrebel.sdk.clint;

import java.net.URL;

/**
 * Added by the agent to class loaders that have no public lookup of their own resources; the
 * method finds a resource in the loader itself, not in its parents.
 */
public interface XrClassLoader {
  URL __xr__findResourceLocally(String name);
}
