/*
 * Console banner printer; as a servlet context action its handle ignores every call, and
 * printBanner writes a framed block of info lines with the runtime's version and home directory.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

public class ConsoleBanner implements com.talnolio.xrebel.ServletContextAction {
  private final XRebelRuntime runtime;
  private final ConsoleLogger console;
  
  public ConsoleBanner(XRebelRuntime runtime, ConsoleLogger console) {
    this.runtime = runtime;
    this.console = console;
  }
  
  @Override
  public void handle(XrServletContext ctx, String path) {}
  
  public void printBanner() {
    this.console.showInfo("");
    this.console.showInfo("################################################################");
    this.console.showInfo("");
    // Version and home directory come from the runtime each time the banner is printed.
    this.console.showInfo(" " + this.runtime.getVersion() + " Agent " + this.runtime.getHomeDirectory());
    this.console.showInfo(" (c) Copyright Example Company, Example City.");
    this.console.showInfo("");
    this.console.showInfo("################################################################");
    this.console.showInfo("");
  }
}
