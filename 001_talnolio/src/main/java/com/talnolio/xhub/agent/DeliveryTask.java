/*
 * Binds one snapshot event to SnapshotDelivery so that deliverWithRetries can run later as an
 * action passed to Privileged.runAction.
 */
package com.talnolio.xhub.agent;

final class DeliveryTask implements SimpleAction {

  private final SnapshotDelivery delivery;
  private final SnapshotEvent event;

  private DeliveryTask(SnapshotDelivery delivery, SnapshotEvent event) {
    this.delivery = delivery;
    this.event = event;
  }

  @Override
  public void run() {
    delivery.deliverWithRetries(event);
  }

  public static SimpleAction create(SnapshotDelivery delivery, SnapshotEvent event) {
    return new DeliveryTask(delivery, event);
  }
}
