/*
 * Deserializes an HTTP response body into the requested class with the HubClient's shared
 * ObjectMapper. It is packaged as a ThrowingCallable so that parseResponse can run it through
 * Privileged.callChecked. Failures such as Jackson's IOException are rethrown unchanged through an
 * unchecked cast rather than wrapped.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.http.client.methods.CloseableHttpResponse;

final class ReadResponseCall implements ThrowingCallable {
    private final HubClient client;
    private final CloseableHttpResponse response;
    private final Class type;

    private ReadResponseCall(final HubClient client, final CloseableHttpResponse response, final Class type) {
        this.client = client;
        this.response = response;
        this.type = type;
    }

    @Override
    public Object call() {
        try {
            // Reads the entity's content stream directly and never closes it;
            // HubClient.parseResponse closes the response afterwards.
            return client.mapper.readValue(response.getEntity().getContent(), type);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static ThrowingCallable of(final HubClient client, final CloseableHttpResponse response, final Class type) {
        return new ReadResponseCall(client, response, type);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
