/*
 * Lets a Javassist class pool read class files through an AgentResourceLoader. A dotted class name
 * becomes a slash-separated ".class" resource path, which is passed to the loader. With no
 * security manager the loader is called directly; otherwise the call runs in
 * AccessController.doPrivileged under the access control context captured at construction.
 * openClassfile turns a missing stream into NotFoundException, while find passes a missing URL
 * back as null.
 */
package com.talnolio.xrebel.sdk.trans;

import com.talnolio.xhub.agent.bundled.javassist.ClassPath;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * A {@link ClassPath} implementation based on a generic {@link AgentResourceLoader resource loader}.
 */
public class AgentResourceLoaderClassPath implements ClassPath {

	private final AgentResourceLoader resourceLoader;
	/**
	 * Captured in the constructor so that later lookups under a security manager carry the
	 * permissions of the code that built this class path, not those of whichever thread triggers
	 * the lookup.
	 */
	private final AccessControlContext acc;

	public AgentResourceLoaderClassPath(AgentResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
		acc = AccessController.getContext();
	}

	@Override
	public String toString() {
		return "<agent>";
	}

	@Override
	public InputStream openClassfile(final String classname) throws NotFoundException {
		// For example "a.b.C" becomes "a/b/C.class"; a nested name such as "a.b.C$D" keeps its
		// dollar sign and becomes "a/b/C$D.class".
		final String cname = classname.replace('.', '/') + ".class";

		if (System.getSecurityManager() == null) {
			return orThrow(classname, resourceLoader.getAgentResourceAsStream(cname));
		}

		return orThrow(classname, AccessController.doPrivileged(new PrivilegedAction<InputStream>() {
			@Override
			public InputStream run() {
				return resourceLoader.getAgentResourceAsStream(cname);
			}
		}, acc));
	}

	/**
	 * Opening reports absence as NotFoundException carrying the dotted class name, unlike find,
	 * which returns null for a missing resource.
	 */
	private InputStream orThrow(String classname, InputStream is) throws NotFoundException {
		if (is != null) {
			return is;
		}

		throw new NotFoundException(classname);
	}

	@Override
	public URL find(final String classname) {
		final String cname = classname.replace('.', '/') + ".class";

		if (System.getSecurityManager() == null) {
			return resourceLoader.getAgentResource(cname);
		}

		return AccessController.doPrivileged(new PrivilegedAction<URL>() {
			@Override
			public URL run() {
				return resourceLoader.getAgentResource(cname);
			}
		}, acc);
	}
}
