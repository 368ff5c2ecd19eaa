/*
 * Holds a configuration file's lines together with a version number, and reads and writes the `#
 * File version N` header line. `merge` applies a patch file: `+x` adds x, `-x` removes x, other
 * content lines are added, and comment and blank lines are skipped. The result takes the patch's
 * version. `getActiveLines` and `getTrimmedLines` keep only lines that are neither blank nor
 * comments; the second also trims them.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class VersionedLines {

  private static Logger log = LoggerFactory.getLogger("Configuration");

  final List<String> lines;
  final int version;

  public VersionedLines(List<String> lines,
                        int version) {
    this.lines = lines;
    this.version = version;
  }

  public VersionedLines merge(VersionedLines other) {
    // The ordered set keeps first-seen order and collapses duplicates, including repeated comment
    // or blank lines in the base. Example: base [a, # c, b] with patch [-a, +d, b] gives [# c, b,
    // d].
    LinkedHashSet<String> mergedLines = new LinkedHashSet<String>();
    mergedLines.addAll(lines);

    for (String line : other.lines) {
      if (line.startsWith("+")) {
        mergedLines.add(line.substring(1));
      } else if (line.startsWith("-")) {
        mergedLines.remove(line.substring(1));
      } else if (isContentLine(line)) {
        mergedLines.add(line);
      }
    }
    return new VersionedLines(new ArrayList<String>(mergedLines), other.version);
  }

  public static VersionedLines read(InputStream input,
                                    Integer defaultVersion) throws IOException {
    try {
      List<String> lines = IOUtils.readLines(input, "UTF-8");

      String versionString = null;
      for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
        String line = it.next();
        // Every header line is removed from the content; if there are several, the last one sets
        // the version.
        if (line.startsWith("# File version ")) {
          versionString = line.substring("# File version ".length());
          it.remove();
        }
      }

      int version;
      // A non-null default version overrides any header; bundled resources are read this way with
      // their index as the version.
      if (defaultVersion != null) {
        version = defaultVersion.intValue();
      } else {
        try {
          version = versionString != null ? Integer.parseInt(versionString.trim()) : -1;
        } catch (Exception e) {
          log.error("Failed to read version from file: " + e);
          version = -1;
        }
      }

      return new VersionedLines(lines, version);
    } finally {
      // The input is closed whether reading succeeds or throws.
      IOUtils.closeQuietly(input);
    }
  }

  public void write(OutputStream output) throws IOException {
    List<String> lines = new ArrayList<String>(this.lines.size() + 1);
    // The header goes first, and `read` strips it back out, so lines survive a write-then-read
    // unchanged.
    lines.add("# File version " + version);
    lines.addAll(this.lines);

    try {
      IOUtils.writeLines(lines, "\n", output, "UTF-8");
    } finally {
      IOUtils.closeQuietly(output);
    }
  }

  public List<String> getActiveLines() {
    List<String> activeLines = new ArrayList<String>(lines.size());

    for (String line : lines) {
      if (isContentLine(line)) {
        activeLines.add(line);
      }
    }

    return activeLines;
  }

  public boolean isContentLine(String line) {
    String trimmedLine = line.trim();
    // A line counts as a comment when it starts with `#` after trimming. Lines starting with `+`
    // or `-` count as content, so they also appear in the active lines.
    return !trimmedLine.startsWith("#") && trimmedLine.length() > 0;
  }

  public List<String> getTrimmedLines() {
    List<String> result = new ArrayList<String>();
    for (String line : lines) {
      if (isContentLine(line)) {
        result.add(line.trim());
      }
    }

    return result;
  }

}
