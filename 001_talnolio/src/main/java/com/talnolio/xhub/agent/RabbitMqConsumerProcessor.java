/*
 * Processes each class registered for com.rabbitmq.client.Consumer. It moves the original
 * handleDelivery code into a renamed copy and gives handleDelivery a new body that starts a
 * RabbitMQContext request around a call to that copy.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.Modifier;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.rabbitmq.RabbitMQContext;
import com.talnolio.xrebel.util.NoConflict;

/**
 * Wraps handleDelivery of each RabbitMQ consumer, so every delivered message opens and closes a
 * RabbitMQ request context.
 */
public class RabbitMqConsumerProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass consumer) throws CannotCompileException, NotFoundException {
    CtMethod method;
    try {
      // The lookup is by the exact four-parameter signature (consumer tag, Envelope,
      // BasicProperties, body), with the types resolved by name in the pool.
      method = consumer.getDeclaredMethod("handleDelivery", new CtClass[]{pool.get(String.class.getName()),
          pool.get("com.rabbitmq.client.Envelope"), pool.get("com.rabbitmq.client.AMQP$BasicProperties"), pool.get(byte[].class.getName())});
    } catch (NotFoundException e) {
      // this consumer inherits handleDelivery
      return;
    }
    // Abstract and native methods have no body to copy or replace, so they are left unchanged.
    if (Modifier.isAbstract(method.getModifiers()) || Modifier.isNative(method.getModifiers())) {
      return;
    }

    // The copy holds the original code under a non-clashing name. In the new body, $$ passes all
    // four arguments to the copy, and $0 to $4 are the receiver and arguments handed to start.
    CtMethod copy = NoConflict.copyMethod(method);
    // stop runs for every start, whether the copy returns or throws
    method.setBody("{  " + RequestContext.class.getName() + " __xr__request = " + inject(RabbitMQContext.class)
        + ".start($0.getClass(), \"handleDelivery\", $1, $2, $3, $4);  try {    " + copy.getName() + "($$);  } finally {    "
        + inject(RabbitMQContext.class) + ".stop(__xr__request);  }}");
  }
}
