/*
 * Records a probe match: the ServerType, an optional version string, and the jar that contains the
 * matched class resource.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.util.ResourceUtils;

import java.io.File;
import java.net.URL;

public class ContainerMarker {
	public final File jarFile;
	public final ServerType type;
	public final String version;

	public ContainerMarker(URL resourceURL, ServerType type, String version) {
		this.jarFile = toFile(resourceURL);
		this.type = type;
		this.version = version;
	}

	private File toFile(URL resourceURL) {
		// Only jar URLs give a file; a null URL or a resource in a plain directory leaves jarFile
		// null, which makes ContainerIdentifier report UNKNOWN.
		if(resourceURL != null && ResourceUtils.isJarURL(resourceURL)){
			return ResourceUtils.getFile(ResourceUtils.extractJarFileURL(resourceURL));
		}

		return null;
	}

	@Override
	public String toString() {
		return String.format("{jar=%s, type=%s, version=%s}",
			jarFile, type, version);
	}
}
