/*
 * Hands each outgoing URLConnection, with an event id, to an optional injected listener before the
 * call. The connection is wrapped so that the listener can only set request headers on it. When no
 * listener is bound, beforeCall does nothing.
 */
package com.talnolio.xrebel.remote.sdk;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.com.google.inject.Inject;
import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.io.http.WebServiceCallListener;
import com.talnolio.xrebel.sdk.io.http.XrHttpRequest;

import java.net.URLConnection;
import java.util.UUID;

@Singleton
public class RemoteEventServiceUtils {

	@Inject
	public RemoteEventServiceUtils(Optional<WebServiceCallListener> opt) {
		this.callListener = opt.orNull();
	}

	private final WebServiceCallListener callListener;

	public void beforeCall(URLConnection conn, UUID eventId) {
		if (this.callListener != null) {
			this.callListener.beforeCall(new WrappedURLConnection(conn), eventId);
		}
	}

	private static class WrappedURLConnection implements XrHttpRequest {
		WrappedURLConnection(URLConnection conn) {
			this.conn = conn;
		}

		final URLConnection conn;
		@Override
		public void setHeader(String header, String value) {
			// URLConnection throws IllegalStateException when a request property is set after it
			// has connected.
			conn.setRequestProperty(header, value);
		}

	}

}
