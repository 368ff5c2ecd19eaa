/*
 * Recognises Resin 4 through one detector handed to the ServerIdentifier base class. The detector
 * reads Implementation-Version and Main-Class from the resin.jar manifest and accepts only
 * com.caucho.boot.ResinBoot as the main class. Lookup failures are logged at debug level and
 * rethrown to the caller.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.jar.Attributes;

public class ResinIdentifier extends ServerIdentifier {

	private static final Logger log = LoggerFactory.getLogger("ResinIdentifier");

	private final Collection<ServerIdentifier.Detector> containerDetectors =
		Arrays.asList(new ServerIdentifier.Detector[]{
			new Detector() {
				@Override
				public Container detect() {
					return detectResin4Version();
				}
			}
		});

	/**
	 * Detect version of Resin 4 container. By checking manifest file.
	 *
	 * @return Top level container server info
	 */
	private Container detectResin4Version() {
		String version;

		try {
			// The version is read before the main class, so a resin.jar without a version
			// attribute throws before the main-class check is reached.
			version = ManifestUtils.afterColon(getContext().getJarAttribute(Attributes.Name.IMPLEMENTATION_VERSION.toString(), "resin.jar"));

			String mainClass = ManifestUtils.afterColon(getContext().getJarAttribute(Attributes.Name.MAIN_CLASS.toString(), "resin.jar"));

			if (!mainClass.equals("com.caucho.boot.ResinBoot")) {
				return null;
			}

			return new Container(ServerType.RESIN, ServerVersion.parse(version));
		} catch (IdentificationException e) {
			log.debug("Server setup exception:" + e.getMessage());
			throw e;
		} catch (RuntimeException e) {
			log.debug("Got exception", e);
			throw e;
		}
	}

	@Override
	public Collection<ServerIdentifier.Detector> getContainerDetectors() {
		return containerDetectors;
	}

	@Override
	public Container detectServerTypeOnly(ServerScan scan) {
		return null;
	}

}
