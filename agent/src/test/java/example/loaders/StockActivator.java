package example.loaders;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** The activator of the bundle LoaderApp builds: it asks for the stock when the bundle starts. */
public class StockActivator implements BundleActivator {

  @Override
  public void start(BundleContext context) throws Exception {
    System.out.println("bundle answered: " + StockCall.report());
  }

  @Override
  public void stop(BundleContext context) {
  }
}
