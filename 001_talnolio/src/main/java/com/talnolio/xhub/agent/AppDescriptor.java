/*
 * Abstract description of one discovered application tied to a class loader: each subclass
 * supplies a readable description, a protocol-level source, an optional display name, resource URL
 * resolution, an archive flag and a checksum of its code base.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.common.base.Optional;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppNameSource;
import com.talnolio.xhub.agent.bundled.server.protocol.discovery.AppSource;
import com.talnolio.xrebel.util.tuple.Pair;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class AppDescriptor {

	/**
	 * Weak handle on the application's loader, set once by the subclass constructor and returned
	 * unchanged by getLoaderRef.
	 */
	private final WeakClassLoader loaderRef;

	public AppDescriptor(final WeakClassLoader loaderRef) {
		this.loaderRef = loaderRef;
	}

	public abstract String describe();

	public abstract AppSource getAppSource();

	public abstract Optional<Pair<String, AppNameSource>> getAppName();

	public WeakClassLoader getLoaderRef() {
		return loaderRef;
	}

	public abstract Optional<URL> resolveUrl(String name) throws MalformedURLException;

	/**
	 * Checks if the application code base is an archive.
	 *
	 * @return true if the application is an archive
	 */
	public abstract boolean isArchiveBased();

	/**
	 * Subclasses return absent when no checksum applies and let I/O failures surface as
	 * exceptions.
	 */
	public abstract Optional<String> computeChecksum() throws Exception;

}
