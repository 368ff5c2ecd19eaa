/*
 * Gives Spring AMQP's Message an __xr__getProperties method that returns its MessageProperties
 * cast to XrBasicProperties. The base class then adds the XrSpringRabbitMessage interface.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;
import com.talnolio.xrebel.sdk.rabbitmq.XrSpringRabbitMessage;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Makes Spring AMQP's Message an XrSpringRabbitMessage: its MessageProperties (which
 * SpringRabbitPropertiesInterfaceCBP makes XrBasicProperties) and its body.
 */
public class SpringRabbitMessageInterfaceCBP extends InterfaceAddingCBP {

  public SpringRabbitMessageInterfaceCBP() {
    super(XrSpringRabbitMessage.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    // The cast is checked when the method is called. It succeeds only if the properties class was
    // patched to implement XrBasicProperties; otherwise the call throws ClassCastException.
    cc.addMethod(CtMethod.make("public " + XrBasicProperties.class.getName() + " __xr__getProperties() {" +
        "  return (" + XrBasicProperties.class.getName() + ") this.getMessageProperties();" +
        "}", cc));
    // The accessor is added before the interface is declared, so the class already has its method.
    super.addInterface(pool, cc);
  }
}
