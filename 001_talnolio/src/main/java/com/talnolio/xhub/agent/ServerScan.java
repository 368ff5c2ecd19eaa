package com.talnolio.xhub.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

/**
 * Reads a server's files for the identifiers. The scanned file is a directory or a jar; for a jar,
 * paths are looked up beside it and getAttribute reads its own manifest. Path elements may hold
 * "*" wildcards, e.g. "RELEASE-NOTES*.txt". Anything missing throws IdentificationException.
 */
public class ServerScan {

  private final File file;
  private final File directory;

  public ServerScan(File file) {
    this.file = file;
    this.directory = file.isDirectory() ? file : file.getParentFile();
  }

  public File getDirectory() {
    return directory;
  }

  /**
   * Main attribute of the manifest of the jar at path, relative to the directory.
   */
  public String getManifestAttribute(String attribute, String... path) {
    return readAttribute(find(path), attribute);
  }

  /**
   * Main attribute of the manifest of a jar in the directory.
   */
  public String getJarAttribute(String attribute, String jarName) {
    return readAttribute(find(jarName), attribute);
  }

  /**
   * Main attribute of the scanned jar's own manifest, or of META-INF/MANIFEST.MF in the scanned
   * directory (an unpacked jar).
   */
  public String getAttribute(String attribute) {
    if (file.isDirectory()) {
      File manifestFile = find("META-INF", "MANIFEST.MF");
      try (InputStream in = new FileInputStream(manifestFile)) {
        return attributeOf(new Manifest(in), attribute, manifestFile);
      } catch (IOException e) {
        throw new IdentificationException("Cannot read " + manifestFile + ": " + e);
      }
    }
    return readAttribute(file, attribute);
  }

  public void requireFile(String... path) {
    find(path);
  }

  public String readFile(String... path) {
    File found = find(path);
    try {
      return new String(Files.readAllBytes(found.toPath()), StandardCharsets.ISO_8859_1);
    } catch (IOException e) {
      throw new IdentificationException("Cannot read " + found + ": " + e);
    }
  }

  private File find(String... path) {
    File current = directory;
    for (String element : path) {
      current = findChild(current, element);
    }
    return current;
  }

  private static File findChild(File dir, String name) {
    if (dir == null || !dir.isDirectory()) {
      throw new IdentificationException("Not a directory: " + dir);
    }
    if (name.indexOf('*') < 0) {
      File child = new File(dir, name);
      if (child.exists()) {
        return child;
      }
    } else {
      Pattern pattern = Pattern.compile(Pattern.quote(name).replace("*", "\\E.*\\Q"));
      String[] names = dir.list();
      if (names != null) {
        java.util.Arrays.sort(names);
        for (String candidate : names) {
          if (pattern.matcher(candidate).matches()) {
            return new File(dir, candidate);
          }
        }
      }
    }
    throw new IdentificationException("No " + name + " in " + dir);
  }

  private static String readAttribute(File jar, String attribute) {
    if (jar == null || !jar.isFile()) {
      throw new IdentificationException("Not a jar: " + jar);
    }
    try (JarFile jarFile = new JarFile(jar)) {
      return attributeOf(jarFile.getManifest(), attribute, jar);
    } catch (IOException e) {
      throw new IdentificationException("Cannot read " + jar + ": " + e);
    }
  }

  private static String attributeOf(Manifest manifest, String attribute, File source) {
    String value = manifest == null ? null : manifest.getMainAttributes().getValue(attribute);
    if (value == null) {
      throw new IdentificationException("No " + attribute + " in the manifest of " + source);
    }
    return value;
  }
}
