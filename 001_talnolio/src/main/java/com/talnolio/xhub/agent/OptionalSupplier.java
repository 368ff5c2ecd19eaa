/*
 * Supplies an AppIdentity that may be absent, wrapped in an Optional.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;

public interface OptionalSupplier {
    Optional<AppIdentity> get();
}
