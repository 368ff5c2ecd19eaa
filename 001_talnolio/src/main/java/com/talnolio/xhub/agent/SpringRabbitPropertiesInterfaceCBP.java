package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.javassist.CannotCompileException;
import com.talnolio.xhub.agent.bundled.javassist.ClassPool;
import com.talnolio.xhub.agent.bundled.javassist.CtClass;
import com.talnolio.xhub.agent.bundled.javassist.CtMethod;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xhub.agent.bundled.javassist.bytecode.AccessFlag;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;
import com.talnolio.xrebel.sdk.rabbitmq.XrSpringRabbitRouting;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

/**
 * Makes Spring AMQP's MessageProperties XrSpringRabbitRouting and XrBasicProperties. Its getters
 * match the AMQP ones except getDeliveryMode, which returns an enum: an Integer form is added
 * beside it (a bridge, so both may share the name).
 */
public class SpringRabbitPropertiesInterfaceCBP extends InterfaceAddingCBP {

  public SpringRabbitPropertiesInterfaceCBP() {
    super(XrSpringRabbitRouting.class.getName(), true);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    CtMethod deliveryMode = CtMethod.make("public Integer getDeliveryMode() {" +
        "  if (this.deliveryMode == null) {" +
        "    return null;" +
        "  }" +
        "  return Integer.valueOf(org.springframework.amqp.core.MessageDeliveryMode.toInt(this.deliveryMode));" +
        "}", cc);
    deliveryMode.getMethodInfo().setAccessFlags(deliveryMode.getMethodInfo().getAccessFlags() | AccessFlag.BRIDGE | AccessFlag.SYNTHETIC);
    cc.addMethod(deliveryMode);
    cc.addInterface(pool.get(XrBasicProperties.class.getName()));
    super.addInterface(pool, cc);
  }
}
