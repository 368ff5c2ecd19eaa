/*
 * Turns RabbitMQ deliveries into profiling request contexts and records published messages as IO
 * events. Both start overloads reach the six-argument startImpl, which truncates the body, passes
 * a Supplier that builds the RequestContext to CurrentSinks together with the filter, and notifies
 * listeners. stop must later receive whatever start returned, so that listeners are told, the
 * request is finished and the sink is released. registerRabbitMessage does not depend on start or
 * stop, and adds one RabbitMqIOQuery to the IO collector unless a JMS call is active.
 */
package com.talnolio.xrebel.sdk.rabbitmq;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.common.base.Supplier;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xhub.agent.RabbitMqEnvelope;
import com.talnolio.xhub.agent.RabbitMqRequestData;
import com.talnolio.xhub.agent.RabbitMqIOQuery;
import com.talnolio.xhub.agent.RabbitMqInfo;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.collectors.RequestFinisher;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.appsourceinfo.EntryPointClassAppSourceInfo;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.collectors.RequestContextFilter;
import com.talnolio.xrebel.sdk.collectors.RequestContextListeners;
import com.talnolio.xrebel.sdk.io.IOCollector;
import com.talnolio.xrebel.sdk.io.jms.JmsContext;
import com.talnolio.xrebel.sdk.time.TimeMeasurement;
import com.talnolio.xrebel.traces.RootMethodInfo;

@Singleton
public class RabbitMQContext {
    private final static Logger log = LoggerFactory.getLogger("RabbitMQ");
    private RequestFinisher requestFinisher;
    private IOCollector ioCollector;
    private RebelConfiguration config;
    private final RequestContextListeners contextListeners;
    private final RequestContextFilter contextFilter;
    /**
     * Null when no JmsContext was bound, which registerRabbitMessage checks before asking whether
     * a JMS call is active.
     */
    private final JmsContext jmsContext;

    @Inject
    public RabbitMQContext(RequestFinisher requestFinisher, IOCollector ioCollector, RebelConfiguration config, RequestContextListeners listeners, RequestContextFilter filter, Optional<JmsContext> jmsContext) {
        this.requestFinisher = requestFinisher;
        this.config = config;
        this.ioCollector = ioCollector;
        contextListeners = listeners;
        contextFilter = filter;
        this.jmsContext = jmsContext.orNull();
	}
    
    public RequestContext start(Class<?> listenerClass, String listenerMethod, String consumerTag, Object envelope, Object properties, byte[] body) {
        return startImpl(listenerClass, listenerMethod, consumerTag, envelope, properties, body);
    }

    public RequestContext start(Class<?> listenerClass, String listenerMethod, XrSpringRabbitMessage message) {
        return startImpl(listenerClass, listenerMethod, message);
    }

    /**
     * Only properties that also implement XrSpringRabbitRouting carry the consumer tag, exchange
     * and routing key, and the last two are packed into a RabbitMqEnvelope. Otherwise no context
     * is started and null is returned, which stop accepts.
     */
    private RequestContext startImpl(Class<?> listenerClass, String listenerMethod, XrSpringRabbitMessage message) {
        XrBasicProperties properties = message.__xr__getProperties();
        if (properties instanceof XrSpringRabbitRouting) {
            XrSpringRabbitRouting routing = (XrSpringRabbitRouting)properties;
            return startImpl(listenerClass, listenerMethod, routing.getConsumerTag(), new RabbitMqEnvelope(routing.getReceivedExchange(), routing.getReceivedRoutingKey()), properties, message.getBody());
        } else
            return null;
    }

    private RequestContext startImpl(final Class<?> listenerClass, final String listenerMethod, final String consumerTag, final Object envelope, final Object properties, byte[] body) {
        log.trace("Starting RabbitMQ context {}", listenerClass);
        // Truncated once, outside the supplier, so the supplier captures a bounded copy instead of
        // the caller's array; body must be non-null.
        final byte[] messageBody = getBodyBytes(body);
        // Any exception while building the request data, such as a failed cast of envelope or
        // properties, is logged and turned into a null result instead of propagating.
        Supplier<RequestContext> contextDetails = new Supplier<RequestContext>() {
			@Override
			public RequestContext get() {
				RequestContext result = null;
		    	try {
		    		result =  new RequestContext(new RabbitMqRequestData(listenerClass, consumerTag, listenerMethod, (XrEnvelope) envelope, (XrBasicProperties) properties, messageBody),
		    												ContextType.RABBITMQ, new EntryPointClassAppSourceInfo(listenerClass));
				} catch (Exception e) {
					log.error("Failed to create context for RabbitMQ call", e);
				}
		    	return result;				
			}
		};

        RequestContext context = CurrentSinks.start(ContextType.RABBITMQ, contextDetails, contextFilter);
        // Listeners hear only about contexts that CurrentSinks actually returned. The root method
        // is always the listener class name plus .handleDelivery, whatever listenerMethod is, so
        // class Foo yields Foo.handleDelivery.
        if (context != null)
            contextListeners.onContextStarted(context, new RootMethodInfo(listenerClass.getName() + ".handleDelivery",""));
        return context;
    }

    /**
     * Null is ignored, matching a start that returned null. Listeners are told first, then the
     * request is finished; CurrentSinks.stop sits in finally, so the sink is released even when
     * either step throws, and that exception is only logged.
     */
    public void stop(RequestContext context) {
        log.trace("Stopping RabbitMQ context {}", context);
        if (context != null) {
	        try {
	        	contextListeners.onContextStopped(context);
	        	requestFinisher.finish(context);
	        } catch (Exception e) {
	            log.error("Failed to register request", e);
	        } finally {
	            CurrentSinks.stop(context);
	        }
        }
    }

    public void registerRabbitMessage(TimeMeasurement timer, String exchange, String key, Object properties, byte[] body, Exception cause) {
        // When a JMS call is active, the JMS module already collects this message.
        if (jmsContext != null && jmsContext.isCallActive()) {
            log.debug("Message is already handled by JMS module. Rabbit is skipping.");
            return;
        }

        // Timing comes from the caller's TimeMeasurement and the stack snapshot is taken here on
        // the calling thread; any failure while building or adding the query is logged and never
        // thrown back to the caller.
        try {
            ioCollector.add(
            	new RabbitMqIOQuery(
                    timer.startTimeInMillis, 
                    timer.durationInNanos, 
                    ioCollector.stackProvider().getStackSnapshot(), 
                    cause, 
                    new RabbitMqInfo(exchange, key, (XrBasicProperties) properties, getBodyBytes(body))
                )
            );
        } catch (Exception ex) {
            log.error("Failed to register RabbitMQ event: " + ex, ex);
        }
    }

    /**
     * Returns a new array holding at most messageBodyMaxLength bytes from the start of body: with
     * a limit of 1024, a 5000-byte body yields its first 1024 bytes and a 10-byte body yields a
     * 10-byte copy.
     */
    private byte[] getBodyBytes(byte[] body) {
        byte[] messageBody = new byte[Math.min(body.length, config.messageBodyMaxLength)];
        System.arraycopy(body, 0, messageBody, 0, messageBody.length);
        return messageBody;
    }
}
