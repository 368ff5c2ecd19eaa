/*
 * Adapts a ManifestReader to a raw Guava Function so that URLs can be mapped to their manifests.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Function;

import java.net.URL;

final class UrlConverterFunction implements Function {
  private final ManifestReader converter;

  private UrlConverterFunction(ManifestReader converter) {
    this.converter = converter;
  }

  @Override
  public Object apply(Object input) {
    // Any input that is not a URL fails here with a ClassCastException.
    return converter.getManifest((URL) input);
  }

  public static Function forConverter(ManifestReader converter) {
    return new UrlConverterFunction(converter);
  }

}
