/*
 * Registers boot-time instrumentation for JMS. Eight javax.jms types, from the base Message
 * through the Queue and Topic destinations to each message subtype, are each given an
 * InterfaceAddingCBP built from their matching Xr SDK type. JmsDataBuilder depends on these types
 * when it casts and instanceof-checks messages and destinations. Two processors are then attached
 * by class name: one to message listeners and one to MessageProducer sends. All of this
 * registration happens in the single initialize call on the shared BoottimeServices.
 */
package com.talnolio.xrebel.io.jms;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.JmsMessageListenerProcessor;
import com.talnolio.xhub.agent.JmsSendProcessor;
import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.io.jms.XrJmsMessage;
import com.talnolio.xrebel.sdk.io.jms.XrQueue;
import com.talnolio.xrebel.sdk.io.jms.XrTopic;
import com.talnolio.xrebel.sdk.io.jms.messages.XrBytesMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrMapMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrObjectMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrStreamMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrTextMessage;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

@Singleton
public class JmsCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices bts) {
    // JmsDataBuilder.getMessageType tells message kinds apart with instanceof on these per-subtype
    // Xr interfaces, so it relies on the registrations below.
    bts.addClassInstrumentation("javax.jms.Message", new InterfaceAddingCBP(XrJmsMessage.class));
    bts.addClassInstrumentation("javax.jms.Queue", new InterfaceAddingCBP(XrQueue.class));
    bts.addClassInstrumentation("javax.jms.Topic", new InterfaceAddingCBP(XrTopic.class));
    bts.addClassInstrumentation("javax.jms.TextMessage", new InterfaceAddingCBP(XrTextMessage.class));
    bts.addClassInstrumentation("javax.jms.StreamMessage", new InterfaceAddingCBP(XrStreamMessage.class));
    bts.addClassInstrumentation("javax.jms.ObjectMessage", new InterfaceAddingCBP(XrObjectMessage.class));
    bts.addClassInstrumentation("javax.jms.MapMessage", new InterfaceAddingCBP(XrMapMessage.class));
    bts.addClassInstrumentation("javax.jms.BytesMessage", new InterfaceAddingCBP(XrBytesMessage.class));

    // Targets are given as class names, so the listener processor covers both plain JMS listeners
    // and the Spring session-aware listener. Sends are instrumented on MessageProducer.
    bts.addInstrumentationForNames(
      new JmsMessageListenerProcessor(),
      "javax.jms.MessageListener",
      "org.springframework.jms.listener.SessionAwareMessageListener"
    );
    bts.addInstrumentationForNames(new JmsSendProcessor(), "javax.jms.MessageProducer");
  }
}
