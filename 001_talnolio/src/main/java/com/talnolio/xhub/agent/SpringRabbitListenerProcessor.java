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
import com.talnolio.xrebel.sdk.rabbitmq.XrSpringRabbitMessage;
import com.talnolio.xrebel.util.NoConflict;

/**
 * Wraps each onMessage of a Spring AMQP MessageListener (or ChannelAwareMessageListener) that
 * takes the Message first, so every message handled opens and closes a RabbitMQ request context.
 */
public class SpringRabbitListenerProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass listener) throws CannotCompileException, NotFoundException {
    for (CtMethod method : listener.getDeclaredMethods("onMessage")) {
      CtClass[] parameters = method.getParameterTypes();
      if (parameters.length == 0 || !"org.springframework.amqp.core.Message".equals(parameters[0].getName())
          || method.getReturnType() != CtClass.voidType || Modifier.isAbstract(method.getModifiers())
          || Modifier.isNative(method.getModifiers()) || Modifier.isStatic(method.getModifiers())) {
        continue;
      }
      CtMethod copy = NoConflict.copyMethod(method);
      // a Message without the Xr interface (not instrumented) starts no context; stop accepts null
      method.setBody("{  " + RequestContext.class.getName() + " __xr__request = null;  if ($1 instanceof "
          + XrSpringRabbitMessage.class.getName() + ") {    __xr__request = " + inject(RabbitMQContext.class)
          + ".start($0.getClass(), \"onMessage\", (" + XrSpringRabbitMessage.class.getName() + ") $1);  }  try {    "
          + copy.getName() + "($$);  } finally {    " + inject(RabbitMQContext.class) + ".stop(__xr__request);  }}");
    }
  }
}
