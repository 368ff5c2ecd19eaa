/*
 * Serializes one value as JSON into an in-memory stream with HubClient's shared ObjectMapper. It
 * is packaged as a ThrowingRunnable so that serialize can run it through Privileged.runChecked.
 * Any exception, including Jackson's IOException, is rethrown unchanged through an unchecked cast,
 * which lets the IOException declared by serialize surface.
 */
package com.talnolio.xhub.agent;

import java.io.ByteArrayOutputStream;

final class WriteJsonCall implements ThrowingRunnable {
    private final HubClient client;
    private final ByteArrayOutputStream stream;
    private final Object value;

    private WriteJsonCall(final HubClient client, final ByteArrayOutputStream stream, final Object value) {
        this.client = client;
        this.stream = stream;
        this.value = value;
    }

    @Override
    public void runThrowing() {
        try {
            client.mapper.writeValue(stream, value);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static ThrowingRunnable of(final HubClient client, final ByteArrayOutputStream stream, final Object value) {
        return new WriteJsonCall(client, stream, value);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
