/*
 * Binds the DynamoDB handler and builder, adds the handler to the HttpCore4Handler set, and
 * attaches the boot-time core module.
 */
package com.talnolio.xrebel.sdk.io.dynamodb;

import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4Handler;

public class DynamoDBPlugin extends XRebelPlugin {

  public DynamoDBPlugin() {
    super(XRebelPluginType.DYNAMODB);
  }

  protected void configure() {
    bind(DynamoDBHandler.class);
    bind(DynamoDBIOQueryBuilder.class);

    // Joining the set lets DynamoDBHandler be used along with the other HttpCore4Handler
    // implementations, not in place of them.
    bindingSetOf(HttpCore4Handler.class)
      .addBinding()
      .to(DynamoDBHandler.class);

    bindToCoreModule(DynamoDBCoreModule.class);
  }

}
