/*
 * Declares the DynamoDB plugin. It attaches the AWS HTTP client instrumentation module and binds
 * the DynamoDB handler and query builder. It also adds the handler to the set of HttpCore4Handler
 * bindings.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.sdk.io.dynamodb.DynamoDBHandler;
import com.talnolio.xrebel.sdk.io.dynamodb.DynamoDBIOQueryBuilder;
import com.talnolio.xrebel.modules.PluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;
import com.talnolio.xrebel.sdk.io.httpcore4.HttpCore4Handler;

public class DynamoDBPlugin extends PluginModule
{
  public DynamoDBPlugin()
  {
    super(XRebelPluginType.DYNAMODB);
  }

  @Override
  protected void configure()
  {
    bindToCoreModule(AmazonHttpClientModule.class);
    bind(DynamoDBHandler.class);
    bind(DynamoDBIOQueryBuilder.class);
    // A set binding, so DynamoDBHandler is injected alongside any other HttpCore4Handler
    // implementations.
    bindingSetOf(HttpCore4Handler.class).addBinding().to(DynamoDBHandler.class);
  }
}
