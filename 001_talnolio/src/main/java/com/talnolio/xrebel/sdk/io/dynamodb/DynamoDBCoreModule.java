/*
 * Registers two CBP objects at boot, one for the AWS SDK HTTP client under the bundled package
 * prefix and one for its nested RequestExecutor class.
 */
package com.talnolio.xrebel.sdk.io.dynamodb;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.cbp.AmazonHttpClientCBP;
import com.talnolio.xrebel.cbp.AmazonHttpClientRequestExecutorCBP;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;

@Singleton
public class DynamoDBCoreModule implements CoreModule {
  @Override
  public void initialize(BoottimeServices boottimeServices) {
    boottimeServices.addCBP(
      "com.talnolio.xhub.agent.bundled.com.amazonaws.http.AmazonHttpClient$RequestExecutor",
      new AmazonHttpClientRequestExecutorCBP()
    );

    boottimeServices.addCBP(
      "com.talnolio.xhub.agent.bundled.com.amazonaws.http.AmazonHttpClient",
      new AmazonHttpClientCBP()
    );
  }
}
