/*
 * Callback contract for consuming a ConfigResponse. Implementations may throw IOException while
 * handling it.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.server.protocol.ConfigResponse;

import java.io.IOException;

public interface ConfigHandler {

    void handle(ConfigResponse configResponse) throws IOException;

}
