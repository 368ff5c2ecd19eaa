package example.loaders;

import java.util.concurrent.Callable;

/** Run from the JBoss Modules module LoaderApp builds: it asks for the stock. */
public class StockTask implements Callable<String> {

  @Override
  public String call() throws Exception {
    return StockCall.report();
  }
}
