/*
 * Registers JDK class patches at boot. The two SSL socket factory patchers are added only when the
 * version entry is absent or VersionComparator.isOlder("7.0.4", version) is true, while the proxy
 * interface filter is always added.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.OrderedCoreModule;
import com.talnolio.xrebel.util.VersionComparator;

import java.lang.reflect.Proxy;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@Singleton
public class SslPatchModule implements OrderedCoreModule {

  @Override
  public void initialize(BoottimeServices boottimeServices) {
    String jrVersion = (String) JRebelInfo.INSTANCE.getInfo().get("jrebelVersion");
    if (jrVersion == null || VersionComparator.isOlder("7.0.4", jrVersion)) {
      boottimeServices.addInstrumentationForClass(SSLSocketFactory.class, new SslFactoryPatcher());
      boottimeServices.addInstrumentationForClass(HttpsURLConnection.class, new SslFactoryDefaultPatcher());
    }

    boottimeServices.addInstrumentationForClass(Proxy.class, new ProxyInterfaceFilter());
  }

  @Override
  public int getOrder() {
    // A fixed position used when ordered core modules are sorted.
    return 2;
  }
}
