/*
 * Command-line entry point that prints the console banner for a new QRebelRuntime through a
 * console logger on the default logging streams, then returns.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.logging.sdk.LoggingStreams;
import com.talnolio.xrebel.logging.sdk.console.StandardConsoleLogger;

public class Main {
  public static void main(String[] args) {
    final StandardConsoleLogger logger = new StandardConsoleLogger(LoggingStreams.createDefault(), "");
    QRebelRuntime runtime = new QRebelRuntime();
    ConsoleBanner consoleBanner = new ConsoleBanner(runtime, logger);
    consoleBanner.printBanner();
  }
}
