/*
 * Reads class files of the boot-layer modules through java.lang.Module, reached only by reflection
 * so this class still loads on runtimes without modules. A nested holder builds, once in its
 * static initializer, a map from each boot-layer package to the module that owns it. Each lookup
 * converts the dotted name to a resource path, picks the owning module, or this agent's own module
 * when none matches, and asks that module for the bytes. When any reflective step fails, isJava9
 * stays false and both lookups return null instead of throwing.
 */
package com.talnolio.xrebel.sdk.trans;

import com.talnolio.xhub.agent.bundled.javassist.ClassPath;
import com.talnolio.xhub.agent.bundled.javassist.NotFoundException;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ModuleResourceLoader implements ClassPath {

	@Override
	public InputStream openClassfile(String classname) throws NotFoundException {
		// On runtimes without java.lang.Module both lookups answer null instead of throwing
		// NotFoundException.
		if (!BootModuleSupport.isJava9) {
			return null;
		}
		return BootModuleSupport.getResourceAsStream(classname);
	}

	@Override
	public URL find(String classname) {
		if (!BootModuleSupport.isJava9) {
			return null;
		}
		return BootModuleSupport.getResource(classname);
	}

	private static class BootModuleSupport {

		private final static Map<String, Object> packageNameToModule;

		private static final Method getResourceAsStream;
		private static final Method getName;
		private static final Object xrebelModule;

		/**
		 * Becomes true only after every reflective lookup and the whole package scan succeed. Any
		 * Throwable leaves it false, so callers check it before touching the reflective fields.
		 */
		private static boolean isJava9;

		static {
			Method getResourceAsStream_ = null;
			Method getName_ = null;
			Object xrebelModule_ = null;

			// Filled inside the try block, so a scan that fails partway leaves only some packages
			// in the map. In that case isJava9 is false and the map is never consulted.
			Map mutablePackageNameToModule = new HashMap();

			try {
				final Class moduleClass = Class.forName("java.lang.Module");
				final Class moduleLayerClass = Class.forName("java.lang.ModuleLayer");

				getResourceAsStream_ = moduleClass.getDeclaredMethod("getResourceAsStream", String.class);
				getName_ = moduleClass.getDeclaredMethod("getName");
				final Method getPackages = moduleClass.getDeclaredMethod("getPackages");
				final Method boot = moduleLayerClass.getDeclaredMethod("boot");
				final Method modules = moduleLayerClass.getDeclaredMethod("modules");

				final Method getModule = Class.class.getDeclaredMethod("getModule");
				// The module holding this agent code, used as the fallback for packages that are
				// not in the boot layer.
				xrebelModule_ = getModule.invoke(BootModuleSupport.class);

				final Object bootModuleLayer = boot.invoke(null);
				final Set bootModules = (Set) modules.invoke(bootModuleLayer);

				for (final Object module: bootModules) {

					final Set<String> packageNames = (Set<String>) getPackages.invoke(module);

					for (final String packageName: packageNames) {
						// Package names are unique among the modules of one layer, so each key
						// maps to the single module that holds that package.
						mutablePackageNameToModule.put(packageName, module);
					}
				}

				isJava9 = true;
			} catch (Throwable e) {
				isJava9 = false;
			}

			// Wrapped read-only after the scan, so the shared map cannot change once lookups
			// start.
			packageNameToModule = Collections.unmodifiableMap(mutablePackageNameToModule);

			getResourceAsStream = getResourceAsStream_;
			getName = getName_;
			xrebelModule = xrebelModule_;
		}

		static Object getModuleFromResourceName(final String cname) {
			Object module = null;

			// For example "java/lang/String.class" gives the package "java.lang". A name with no
			// slash, in the default package, skips the map and falls back to this agent's module.
			final int endPackageNamePos = cname.lastIndexOf('/');
			if (endPackageNamePos > -1) {
				final String packageName = cname.substring(0, endPackageNamePos).replace('/', '.');
				module = packageNameToModule.get(packageName);
			}

			// If no module could be found, fallback to the module of xrebel
			if (module == null) {
				module = xrebelModule;
			}

			return module;
		}

		public static URL getResource(final String name) {
			final String cname = name.replace(".", "/") + ".class";
			final Object module = getModuleFromResourceName(cname);

			try {
				// Module.getResourceAsStream returns null when the module has no such resource.
				// Here the stream is opened only to prove the resource exists and is closed right
				// away.
				final InputStream inputStream = (InputStream) getResourceAsStream.invoke(module, cname);
				if (inputStream == null) {
					return null;
				}
				inputStream.close();
				// Builds a jrt URL such as "jrt:/java.base/java/lang/String.class" from the module
				// name. Any reflective or URL failure is swallowed and reported as null.
				return new URL("jrt:/" + getName.invoke(module) + "/" + cname);
			} catch (Exception e) {
				return null;
			}
		}

		public static InputStream getResourceAsStream(final String name) {
			final String cname = name.replace('.', '/') + ".class";
			final Object module = getModuleFromResourceName(cname);

			try {
				// The caller receives the stream and must close it. A reflective failure becomes
				// null, just like a missing resource.
				final InputStream inputStream = (InputStream) getResourceAsStream.invoke(module, cname);
				return inputStream;
			} catch (Exception e) {
				return null;
			}
		}
	}
}
