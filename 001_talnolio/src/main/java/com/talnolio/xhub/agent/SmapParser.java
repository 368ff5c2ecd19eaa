/*
 * Parses a JSR-45 SMAP text and keeps only the file table of its JSP stratum. parse splits the
 * text into lines and requires the first to be "SMAP". The constructor then skips the output file
 * name and default stratum lines and scans the rest for "*S" sections, reading each up to "*E" and
 * collecting its "*F" file entries. Every reader advances the single position cursor shared by
 * nextLine and peekLine, so they depend on being called in sequence. Stratum.findFile then picks
 * the entry matching a class's file name.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.apache.commons.lang3.StringUtils;
import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SmapParser {

  private static final Logger log = LoggerFactory.getLogger("SMAP Parser");
  private final String[] lines;
  private int position;
  
  public final Stratum jspStratum;

  /**
   * Position 1 skips the "SMAP" header; the two nextLine calls skip the output file name and
   * default stratum, and the third line starts the scan.
   */
  public SmapParser(String[] smap) {
    this.lines = smap;
    this.position = 1;
    nextLine();
    nextLine();
    jspStratum = findJspStratum(nextLine());
  }

  /**
   * If several strata are named "JSP", the last one wins; a stratum that fails to parse is logged,
   * and scanning continues from where reading stopped.
   */
  private Stratum findJspStratum(String line) {
    Stratum stratumFound = null;
    while (line != null) {
      if (line.startsWith("*S")) {
        try {
          Stratum stratum = readStratum(line);
          if ("JSP".equals(stratum.name)) {
            stratumFound = stratum;
          }
        } catch(SmapParseException e) {
          log.warn("Warning, error while reading SMAP sections", e);
        }
      }
      line = nextLine();
    }
    return stratumFound;
  }

  /**
   * The stratum name is the text after the first space. Lines other than "*F" inside the stratum,
   * such as line sections, are skipped until "*E" or the end of input.
   */
  private Stratum readStratum(String line) throws SmapParseException {
    String[] parts = line.split(" ", 2);
    if (parts.length != 2) {
      throw new SmapParseException("Invalid stratum section: " + line);
    }
    Stratum stratum = new Stratum(parts[1]);
    line = nextLine();
    while (line != null && !line.equals("*E")) {
      if (line.startsWith("*F")) {
        List<FileEntry> files = readFileSections();
        if (files != null) {
          stratum.files.addAll(files);
        }
      }
      line = nextLine();
    }
    return stratum;
  }

  /**
   * Uses peekLine so that the first line that is not a file entry stays unread for readStratum. "+
   * 1 index.jsp" followed by "/index.jsp" gives id 1, name "index.jsp" and that path; a plain "1
   * index.jsp" line gives no path.
   */
  private List<FileEntry> readFileSections() throws SmapParseException {
    List<FileEntry> sections = new ArrayList<FileEntry>();
    String line = peekLine();
    while (line != null) {
      if (line.startsWith("+")) {
        nextLine();
        String[] parts = line.split(" ", 2);
        if (parts.length != 2) {
          throw new SmapParseException("Invalid file section: " + line);
        }
        FileEntry entry = parseFileEntry(parts[1]);
        // If the input ends right after a "+" line, the path is null.
        entry.path = nextLine();
        sections.add(entry);
      } else if (line.length() > 0 && Character.isDigit(line.charAt(0))) {
        nextLine();
        FileEntry fe = parseFileEntry(line);
        sections.add(fe);
      } else {
        return sections;
      }
      line = peekLine();
    }
    return sections;
  }

  /**
   * The split limit of 2 keeps file names that contain spaces whole.
   */
  private FileEntry parseFileEntry(String line) throws SmapParseException {
    String[] parts = line.split(" ", 2);
    if (parts.length != 2) {
      throw new SmapParseException("Invalid file section: " + line);
    }
    try {
      return new FileEntry(Integer.parseInt(parts[0]), parts[1]);
    } catch(NumberFormatException e) {
      throw new SmapParseException("Invalid file section: " + line, e);
    }
  }

  public String nextLine() {
    return lines.length > position ? lines[position++] : null;
  }

  public String peekLine() {
    return lines.length > position ? lines[position] : null;
  }

  public static SmapParser parse(String smap) {
    // split treats "\r\n" as a set of separator characters and merges adjacent ones, so blank
    // lines disappear and line endings of either kind work.
    String[] parts = StringUtils.split(smap, "\r\n");
    if (parts.length == 0 || !parts[0].equals("SMAP")) {
      return null;
    }
    return new SmapParser(parts);
  }

  public static final class FileEntry {

    /**
     * Numeric file id within the stratum, taken from the first field of the entry.
     */
    final int id;

    public final String name;

    /*
     * path of the source file, or null if the SMAP gives no path
     */
    public String path;

    public FileEntry(int id, String name) {
      super();
      this.id = id;

      this.name = name;
    }
  }

  public static final class Stratum {

    public final String name;

    public final List<FileEntry> files = new ArrayList<FileEntry>();

    public Stratum(String name) {
      this.name = name;
    }

    public FileEntry findFile(String name) {
      FileEntry fileEntry = null;
      for (FileEntry file : files) {
        // The class name is used as a regular expression on lowercased names, and the first match
        // is returned. Otherwise the first entry is kept, unless it ends in ".jspf" and a later
        // ".jsp" or ".jspx" entry exists: with [header.jspf, main.jsp] and no match, main.jsp is
        // returned. The result is null only when there are no files.
        if (name != null && file.name.toLowerCase(Locale.ENGLISH).matches(name.toLowerCase(Locale.ENGLISH))) {
          return file;
        }
        if (fileEntry == null) {
          fileEntry = file;
        } else if (fileEntry.name.endsWith(".jspf")
            && (file.name.endsWith(".jsp") || file.name.endsWith(".jspx"))) {
          fileEntry = file;
        }
      }
      return fileEntry;
    }
  }
}
