/*
 * Works out which application server or launcher the JVM runs in and reports it as a key/value
 * pair: the ServerType name and the version string. Detection runs once, on first use, and its
 * result is cached. First the system class loader is probed for marker classes, and the server
 * identifiers run on up to five ancestor directories of the jar that holds the first match. If
 * none of them answers, standalone identifiers try the jar and then its directory. Results of one
 * type whose versions agree are merged, and UNKNOWN is returned when nothing matches or detection
 * throws.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.com.google.inject.Singleton;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.util.NoConflict;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@Singleton
public final class ContainerIdentifier implements ProductInfo {

	private static final Logger log = LoggerFactory.getLogger("ContainerIdentifier");

	//please add common ServerIdentifier objects to this list
	private static final ServerIdentifier[] identifiers = new ServerIdentifier[]{
		new TomcatIdentifier(),
		new JBossIdentifier(),
		new JettyIdentifier(),
		new GlassfishIdentifier(),
		new WebLogicIdentifier(),
		new WebSphereIdentifier(),
		new ResinIdentifier(),
		new OC4JIdentifier(),
		new VirgoIdentifier()
	};

	//identifiers used for standalone applications
	private static final ServerIdentifier[] fallbackIdentifiers = new ServerIdentifier[]{
		new StandaloneAppIdentifier()
	};

	/**
	 * Null until the first getKey or getValue call; read and written only inside the synchronized
	 * currentContainer.
	 */
	private Container cachedContainer;

	/**
	 * Synchronized so that concurrent first callers detect only once; detectContainer never
	 * returns null, so every later call reuses the cached value.
	 */
	private synchronized Container currentContainer() {
		if (cachedContainer == null) {
			cachedContainer = detectContainer();
		}
		return cachedContainer;
	}

	@Override
	public String getKey() {
		// Type name of the cached container, e.g. UNKNOWN when detection found nothing or failed.
		return currentContainer().getType().name();
	}

	@Override
	public String getValue() {
		return currentContainer().getVersion().toString();
	}

	private Container detectContainer() {
		log.debug("Identifying container");
		// Null when no probe resource is on the system class path.
		ContainerMarker marker = detectContainerType();
		log.debug("ContainerType: " + marker);
		Container ci = null;
		try {
			// If the matched resource was not inside a jar, the marker has no jarFile, both scans
			// are skipped and the result is UNKNOWN.
			if (marker != null && marker.jarFile != null) {
				ci = identifyNormalContainer(marker.jarFile);
			}
			// Also reached when the directory walk finds nothing; identifyStandalone returns null
			// for a null marker.
			if (ci == null) {
				ci = identifyStandalone(marker);
			}
		} catch (Exception e) {
			log.error("Failed to identify container", e);
		}
		if (ci != null) {
			return ci;
		}
		return new Container(ServerType.UNKNOWN);
	}

	private Container identifyNormalContainer(File startJar) {

		log.debug("Identifying normal container at " + startJar);
		File dir = startJar;
		Container result = null;

		// Starts at the jar's parent and climbs at most five levels, stopping early at the
		// file-system root; e.g. /opt/srv/bin/boot.jar is scanned at /opt/srv/bin, /opt/srv, /opt
		// and /. If the jar does not exist, no directory is scanned and the result is null.
		if (startJar.exists())
			for (int i = 0; i < 5 && dir != null; i++) {
				dir = dir.getParentFile();
				if (dir != null) {
					DirectoryIdentifier idir = new DirectoryIdentifier(dir, identifiers);
					try {
						log.debug("Solving for dir " + dir);
						result = identifyInDirectory(idir);
						if (result != null) {
							log.debug("Success");
							return result;
						}
					} catch (Exception e) {
						// A failure in one directory is logged and the walk moves on to the next
						// parent.
						log.error("Error solving or retreiving normal container info", e);
					}
				}
			}

		return result;
	}

	private Container identifyInDirectory(DirectoryIdentifier identifier) {

		try {
			List<Container> r = removeRedundant(identifier.identify());
			// First entry after merging, so identifier order decides between different server
			// types found in the same directory.
			return r.isEmpty() ? null : r.get(0);

		} catch (Throwable e) {
			// Catches Throwable, so even an Error from an identifier becomes a null result for
			// this directory.
			log.warn("Unable to retrieve container info ", e);
		}

		return null;

	}

	private Container identifyStandalone(ContainerMarker cm) {
		File startJar = cm != null ? cm.jarFile : null;
		log.debug("Identifying standalone container");
		if (cm != null && startJar != null) {
			// First pass: the fallback identifiers look at the jar file itself.
			Container foundContainer = identifyWith(startJar, fallbackIdentifiers);
			if (foundContainer == null) {
				// Second pass on the jar's directory; StandaloneIdentifier comes last and builds a
				// container from the marker's own type and version.
				ServerIdentifier[] standaloneIdentifiers = new ServerIdentifier[]{
					new JettyVendorIdentifier(),
					new StandaloneAppIdentifier(),
					new StandaloneIdentifier(cm)
				};
				foundContainer = identifyWith(startJar.getParentFile(), standaloneIdentifiers);
			}
			return foundContainer;
		} else {
			return null;
		}
	}

	private Container identifyWith(File directOrStartJar, ServerIdentifier[] servIdentifiers) {
		// Collects every non-null answer, merges same-type versions, warns if more than one
		// remains and returns the first in identifier order; null when none answered.
		List<Container> results = new ArrayList<Container>();
		for (ServerIdentifier identifier : servIdentifiers) {
			Container result = identifier.identifyContainer(directOrStartJar);
			if (result != null) {
				results.add(result);
			}
		}
		if (!results.isEmpty()) {
			results = removeRedundant(results);
			if (results.size() > 1) {
				warnAmbiguous(results);
			}
			return results.get(0);
		}
		return null;
	}

	/**
	 * Removes repetitions with minor version numbers
	 */
	private static List<Container> removeRedundant(List<Container> in) {
		// Keeps input order; a later entry of the same type with a matching version replaces the
		// earlier one in place, and only if it has more version numbers. E.g. [TOMCAT 7.0, TOMCAT
		// 7.0.42, JETTY 9] becomes [TOMCAT 7.0.42, JETTY 9], while TOMCAT 7.0 and TOMCAT 8.5 are
		// both kept.
		List<Container> result = new ArrayList<Container>();
		for (Container ci2 : in) {
			boolean add = true;
			// len is fixed before the scan; a replacement keeps the size, and new entries are
			// added only after the scan.
			int len = result.size();
			for (int i = 0; i < len; i++) {
				Container ci1 = result.get(i);
				if (ci1.getType() == ci2.getType()) {
					ServerVersion v1 = ci1.getVersion();
					ServerVersion v2 = ci2.getVersion();

					if (versionsMatch(v1, v2)) {
						add = false;
						if (v1.getNumbers().length < v2.getNumbers().length) {
							result.remove(i);
							result.add(i, ci2);
						}
					}
				}
			}
			if (add) {
				result.add(ci2);
			}
		}
		return result;
	}

	/**
	 * Compares only the common part of the version numbers, to make sure we treat 2.1 and 2.1.1 as equals
	 */
	private static boolean versionsMatch(ServerVersion v1, ServerVersion v2) {
		int[] vv1 = v1.getNumbers();
		int[] vv2 = v2.getNumbers();
		// Only the shorter length is compared, so a version with no numbers matches any version of
		// the same type.
		int min = Math.min(vv1.length, vv2.length);
		for (int i = 0; i < min; i++) {
			if (vv1[i] != vv2[i]) {
				return false;
			}
		}
		return true;
	}

	private void warnAmbiguous(List<Container> results) {
		// One block per remaining container, separated by blank lines.
		StringBuilder sb = new StringBuilder("The container was identified ambiguously as: ");
		for (Container ci : results) {
			sb.append("\n\n");
			sb.append(ci.toString());
		}
		log.warn(sb.toString());
	}

	/**
	 * Java evaluates all the arguments before firstNonNull runs, so every probe executes. The
	 * returned marker is the first match in list order.
	 */
	private ContainerMarker detectContainerType() {
		// Because the first match wins, list order sets priority: with Spring Boot classes and
		// embedded Tomcat or Jetty classes all on the system class path, the marker is SPRINGBOOT.
		// The third argument becomes the marker's version, which only StandaloneIdentifier turns
		// into a result.
		log.debug("Detecting container type");
		return firstNonNull(
			checkResource(NoConflict.unshadedResource("org", "springframework/boot/Banner.class"), ServerType.SPRINGBOOT, null),
			checkResource(NoConflict.unshadedResource("org", "springframework/boot/loader/JarLauncher.class"), ServerType.SPRINGBOOT, null),
			checkResource("org/eclipse/virgo/osgi/launcher/Launcher.class", ServerType.VIRGO, null),
			checkResource("org/jboss/Main.class", ServerType.JBOSS, null),
			checkResource("org/jboss/modules/Main.class", ServerType.JBOSS, "7"),
			checkResource("com/sun/enterprise/glassfish/bootstrap/ASMain.class", ServerType.GLASSFISH, null),
			checkResource("org/glassfish/embeddable/GlassFishRuntime.class", ServerType.GLASSFISH, null),
			checkResources(new String[]{"org/apache/openejb/javaagent/Agent.class", "org/apache/catalina/startup/Bootstrap.class"}, ServerType.TOMCAT, null),
			checkResource("org/apache/catalina/startup/Bootstrap.class", ServerType.TOMCAT, null),
			checkResource("org/apache/catalina/startup/Tomcat.class", ServerType.TOMCAT, null),
			checkResource("org/eclipse/jetty/server/Server.class", ServerType.JETTY, null),
			checkResource("org/eclipse/jetty/start/Main.class", ServerType.JETTY, null),
			checkResource("org/mortbay/start/Main.class", ServerType.JETTY, null),
			checkResource("com/evermind/server/OC4JServer", ServerType.OC4J, "9"),
			checkResource("oracle/oc4j/loader/boot/BootStrap", ServerType.OC4J, "10"),
			checkResource("com/ibm/wsspi/bootstrap/WSPreLauncher.class", ServerType.WAS, null),
			checkResource("com/ibm/ws/kernel/boot/cmdline/EnvCheck.class", ServerType.WAS, "LIBERTY"),
			checkResource("weblogic/Server.class", ServerType.WEBLOGIC, null),
			checkResource("com/caucho/boot/ResinBoot.class", ServerType.RESIN, null),
			checkResource("com/caucho/loader/SystemClassLoader.class", ServerType.RESIN, null)
		);
	}

	private ContainerMarker checkResources(String[] names, ServerType st, String version) {
		// Starts true so that every name must resolve; &= does not short-circuit, so each name is
		// looked up. At least one name is required: an empty array would index -1 below and throw.
		boolean found = true;
		for (String name : names) {
			found &= ClassLoader.getSystemResource(name) != null;
		}
		if (found) {
			// The marker's jar is taken from the last name only.
			URL resourceURL = ClassLoader.getSystemResource(names[names.length - 1]);
	                log.debug("Successful check - " + resourceURL);
			return new ContainerMarker(resourceURL, st, version);
		} else {
			return null;
		}
	}

	/**
	 * Looks only at the system class loader.
	 */
	private ContainerMarker checkResource(String name, ServerType st, String version) {
		URL resourceURL = ClassLoader.getSystemResource(name);
		if (resourceURL != null) {
                        log.debug("Successful check - " + resourceURL);
			return new ContainerMarker(resourceURL, st, version);
		} else {
			return null;
		}
	}

	/**
	 * Null when every argument is null or none is given.
	 */
	private <T> T firstNonNull(T... args) {
		for (T arg : args) {
			if (arg != null) return arg;
		}
		return null;
	}
}
