package com.talnolio.xrebel.util;

import com.talnolio.xrebel.XRebelRuntime;

public abstract class BannerBuilderWithVersion extends BannerBuilder {

  private final XRebelRuntime runtime;

  public BannerBuilderWithVersion(XRebelRuntime runtime) {
    this.runtime = runtime;
  }

  @Override
  protected void addBody() {
    // The header comes first, so every subclass banner opens with the same version line.
    addVersionAndCopyrightPart();
    addRestOfBody();
  }

  protected abstract void addRestOfBody();

  protected void addVersionAndCopyrightPart() {
    addLine(" " + runtime.getVersion() + " " + runtime.getVendor() + " (" + runtime.getDescription() + ")");
    addLine(" (c) Copyright Example Corp, Example City.");
    addLine();
  }
}
