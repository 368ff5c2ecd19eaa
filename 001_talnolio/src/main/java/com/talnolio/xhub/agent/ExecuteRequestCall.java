/*
 * Wraps a single HTTP request as a ThrowingCallable so that HubClient.execute can hand it to
 * Privileged.callChecked. call() runs the request on the client's shared httpClient and returns
 * the raw response object.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.http.client.methods.HttpUriRequest;

final class ExecuteRequestCall implements ThrowingCallable {
    private final HubClient client;
    private final HttpUriRequest request;

    private ExecuteRequestCall(final HubClient client, final HttpUriRequest request) {
        this.client = client;
        this.request = request;
    }

    @Override
    public Object call() {
        try {
            return client.httpClient.execute(request);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static ThrowingCallable of(final HubClient client, final HttpUriRequest request) {
        return new ExecuteRequestCall(client, request);
    }

    /**
     * The unchecked cast lets a checked exception such as IOException escape call(), whose
     * signature declares none, so the exception keeps its original type.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
