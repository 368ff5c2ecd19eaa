/*
 * Processes ChannelN: basicPublish(exchange, routingKey, mandatory, immediate, props, body) is
 * replaced by a timed call to a renamed copy of the original. RabbitMQContext is told about the
 * message after a normal return and also when the call throws.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.rabbitmq.RabbitMQContext;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.util.NoConflict;

/**
 * Times the full basicPublish overload of the channel (the others delegate to it) and records the
 * message, with the exception when publishing failed.
 */
public class RabbitMqPublishProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass channel) throws CannotCompileException, NotFoundException {
    CtClass string = pool.get(String.class.getName());
    // getDeclaredMethod throws NotFoundException if ChannelN lacks this exact six-parameter
    // signature, and process passes that exception on.
    CtMethod method = channel.getDeclaredMethod("basicPublish", new CtClass[]{string, string, CtClass.booleanType, CtClass.booleanType,
        pool.get("com.rabbitmq.client.AMQP$BasicProperties"), pool.get(byte[].class.getName())});

    // The copy keeps the original publish code, and $$ forwards every argument to it unchanged.
    CtMethod copy = NoConflict.copyMethod(method);
    String stopwatch = Stopwatch.class.getName();
    // $1, $2, $5 and $6 are the exchange, routing key, properties and body. On an Exception the
    // message is registered with it and then rethrown through Rethrower. The final registration
    // with null runs only after a normal return, and an Error is not caught, so it is not
    // registered.
    method.setBody("{  " + stopwatch + " __xr__stopwatch = new " + stopwatch + "();  try {    " + copy.getName() + "($$);  } catch (Exception e) {"
        + "    e.getStackTrace();    " + inject(RabbitMQContext.class) + ".registerRabbitMessage(__xr__stopwatch.stop(), $1, $2, $5, $6, e);"
        + "    " + Rethrower.class.getName() + ".rethrow(e);  }  "
        + inject(RabbitMQContext.class) + ".registerRabbitMessage(__xr__stopwatch.stop(), $1, $2, $5, $6, null);}");
  }
}
