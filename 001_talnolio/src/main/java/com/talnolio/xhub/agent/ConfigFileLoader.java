/*
 * Keeps a configuration file on disk in step with versioned resources bundled with the agent.
 * `load()` reads the resources `name.0`, `name.1`, … until one is missing. If the file is absent,
 * or has no version header and initialization is allowed, it writes the bundled base resource.
 * Otherwise, when the file's version differs from the last resource's index, it applies the newer
 * resources as patches, backs up the old file and rewrites it. `load(long)` wraps this in a
 * modification-time check and returns only the active lines. Both load methods are synchronized on
 * the instance.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.commons.io.FileUtils;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.AgentLocator;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ConfigFileLoader {

  protected static final Logger log = LoggerFactory.getLogger("Configuration");
  protected final File file;
  private final File backupDir;
  private final String resourceName;
  private final AgentResourceLoader resourceLoader;

  /**
   * @param file           file to write
   * @param backupDir      directory to write the backup
   * @param resourceName   name of the configuration file (in the agent resources)
   * @param resourceLoader loader used to access the resource
   */
  public ConfigFileLoader(File file, File backupDir, String resourceName, AgentResourceLoader resourceLoader) {
    this.file = file;
    this.backupDir = backupDir;
    this.resourceName = resourceName;
    this.resourceLoader = resourceLoader;
  }

  /**
   * Returns null when nothing needs reloading. It reloads when the file's timestamp is 0
   * (`File.lastModified` gives 0 for a missing file), when the timestamp differs from the known
   * one, or when the agent jar is newer than the known one. Example: known 1000, file 1000, jar
   * 900 gives null; a jar time of 1200 forces a reload.
   */
  public synchronized ConfigSnapshot load(long knownLastModified) throws IOException {
    long currentLastModified = file.lastModified();
    if (currentLastModified == 0 || knownLastModified != currentLastModified
      || AgentLocator.getJarLastModified() > knownLastModified) {
      VersionedLines versionedLines = load();
      // The timestamp is read before `load()`. If `load()` rewrites the file, the next call can
      // see a different timestamp and reload once more.
      return new ConfigSnapshot(versionedLines.getActiveLines(), currentLastModified);
    } else {
      return null;
    }
  }

  public synchronized VersionedLines load() throws IOException {
    List<VersionedLines> versions = readVersionedResources();
    // Each resource's version is its index, so the current version is the highest index read.
    // Example: `.0`, `.1` and `.2` give 2; no resources give -1.
    int currentVersion = versions.size() > 0 ? versions.get(versions.size() - 1).version : -1;

    VersionedLines result;
    if (file.exists()) {
      // A null default version means the version comes from the file's `# File version` header, or
      // -1 when the header is missing or unreadable.
      VersionedLines configFileVersion = VersionedLines.read(new FileInputStream(file), null);
      // An unversioned file (-1) is replaced by the bundled base only while initialization is
      // allowed. Otherwise it is kept and merged.
      if (configFileVersion.version >= 0 || !isInitializationAllowed()) {
        // Example: file version 0 with resources up to 2 applies `.1` and `.2`. An unversioned
        // file kept at -1 gets every resource applied. A file version above every index applies
        // none, but it is still backed up and rewritten.
        result = currentVersion == configFileVersion.version
                ? configFileVersion
                : mergeUpdates(versions, configFileVersion);
      } else {
        result = loadInitialVersion(currentVersion);
      }
    } else {
      result = loadInitialVersion(currentVersion);
    }

    return result;
  }

  private VersionedLines loadInitialVersion(int currentVersion) throws IOException {
    VersionedLines result;
    // The base resource is stored with the current version, so the next `load()` finds matching
    // versions and skips merging.
    result = VersionedLines.read(resourceLoader.getAgentResourceAsStream(resourceName), currentVersion);
    result.write(new FileOutputStream(file));
    log.info("Stored initial version of configuration file at {}", file);
    return result;
  }

  protected boolean isInitializationAllowed() {
    return true;
  }

  protected List<VersionedLines> readVersionedResources() {
    List<VersionedLines> versions = new ArrayList<VersionedLines>();
    try {
      int sourceIndex = 0;
      for (; ; ) {
        // Probing stops at the first missing index, so resources after a gap in numbering are
        // never read.
        InputStream versionsStream = resourceLoader.getAgentResourceAsStream(resourceName + "." + sourceIndex);

        if (versionsStream != null) {
          VersionedLines updatedVersion = VersionedLines.read(versionsStream, sourceIndex);
          versions.add(updatedVersion);
          sourceIndex++;
        } else {
          break;
        }
      }
    } catch (IOException err) {
      // stop at the first unreadable resource
    }
    return versions;
  }

  /**
   * Resources are applied in list order, which is ascending index, and the merged result takes the
   * version of the last one applied.
   */
  protected VersionedLines mergeUpdates(List<VersionedLines> versions, VersionedLines currentVersion) throws IOException {
    VersionedLines merged = currentVersion;

    for (VersionedLines version : versions) {
      if (version.version > currentVersion.version) {
        merged = merged.merge(version);
      }
    }
    // The backup is copied before the file is overwritten. The name is the original file name plus
    // `.backup-` and the current time in milliseconds.
    File backupFile = createBackupFile();
    FileUtils.copyFile(file, backupFile);
    merged.write(new FileOutputStream(file));

    log.info("Updated configuration file at {} from {} to {} (backup saved to {})",
            file,
            currentVersion.version,
            merged.version,
            backupFile);
    return merged;
  }

  private File createBackupFile() {
    String originalFilename = file.getName();
    return new File(backupDir, originalFilename + ".backup-" + System.currentTimeMillis());
  }
}
