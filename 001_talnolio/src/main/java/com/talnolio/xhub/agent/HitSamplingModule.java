/*
 * Guice module that wires hit sampling: the finished-request collector, the queue of request
 * contexts with its handling config, snapshot planning and storage, and the sampling config and
 * frame managers. Components that need work after core initialization join the PostInitCoreModule
 * set binder.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Binder;
import com.talnolio.xhub.agent.bundled.com.google.inject.Module;
import com.talnolio.xhub.agent.bundled.com.google.inject.Provider;
import com.talnolio.xhub.agent.bundled.com.google.inject.Provides;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.com.google.inject.TypeLiteral;
import com.talnolio.xhub.agent.bundled.com.google.inject.multibindings.Multibinder;
import com.talnolio.xrebel.modules.PostInitCoreModule;
import com.talnolio.xrebel.sdk.collectors.FinishedRequestCollector;
import java.util.function.Consumer;

public class HitSamplingModule implements Module {

  private final boolean alternateCollector;

  public HitSamplingModule(boolean alternateCollector) {
    this.alternateCollector = alternateCollector;
  }

  @Override
  public void configure(Binder binder) {
    binder.bind(new TypeLiteral<EventQueue<QueuedContext>>() {
    }).toInstance(new EventQueue<QueuedContext>(false));

    final Multibinder<PostInitCoreModule> coreBinder = Multibinder.newSetBinder(binder, PostInitCoreModule.class);
    
    // With the alternate collector, finished requests go to NoOpRequestCollector, and
    // AsyncWaitingCollector is neither bound here nor added to the post-init set.
    if (alternateCollector) {
      binder.bind(FinishedRequestCollector.class).to(NoOpRequestCollector.class);
    } else {
      binder.bind(AsyncWaitingCollector.class);
      coreBinder.addBinding().to(AsyncWaitingCollector.class);
      binder.bind(FinishedRequestCollector.class).to(HitSamplingRequestCollector.class);
    }

    // Adds this module's queue config to the set of QueueConfig bindings, so code reading that set
    // also gets the QueuedContext config built by provideEventHandler.
    Multibinder.newSetBinder(binder, new TypeLiteral<QueueConfig<? extends Object>>() {
    }).addBinding().to(new TypeLiteral<QueueConfig<QueuedContext>>() {
    });

    binder.bind(RunInfoProvider.class);

    binder.bind(SnapshotPlanner.class).to(SnapshotPlanner2.class);

    binder.bind(SnapshotStorage.class);
    coreBinder.addBinding().to(SnapshotStorage.class);

    binder.bind(EventDataCollector.class);
    binder.bind(EventDataFactory.class);

    binder.bind(HitSamplingConfigManager.class);

    binder.bind(SamplingFrameManager.class);
    coreBinder.addBinding().to(SamplingFrameManager.class);

    binder.bind(EntryPointNames.class).toInstance(new EntryPointNames());

    // This is the consumer that provideEventHandler receives through its Provider.
    binder.bind(new TypeLiteral<Consumer<QueuedContext>>() {
    }).to(HitSamplingConsumer.class);

    binder.bind(EventStatsBuilder.class);
  }

  /**
   * Singleton that combines the agent's parallel delivery count and shutdown timeout with the
   * shared context queue. The consumer is passed as a Guice Provider, so its instance is obtained
   * only when the provider is called.
   */
  @Provides
  @Singleton
  QueueConfig<QueuedContext> provideEventHandler(AgentConfig agentConfig,
      Provider<Consumer<QueuedContext>> consumer,
      EventQueue<QueuedContext> queue) {
    return new QueueConfig<QueuedContext>(agentConfig.parallelDeliveries, agentConfig.shutdownDeliveryTimeoutMillis, "Event Handling Thread", 50, consumer, queue);
  }

}
