/*
 * Maps a compiled JSP or tag-file class name back to the source file it was generated from.
 * resolve takes the first layout whose package prefix matches, strips that prefix and prepends the
 * layout's folder, then splits off the directory. It decodes both the directory and the name with
 * the layout's decoder and swaps a generated suffix for a file extension. resolveMethod narrows a
 * location to a tag named by a "_jspx_meth_" method, and applySmap replaces names with those from
 * the class's SMAP JSP stratum.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xrebel.util.tuple.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JspPathResolver {

  public enum JspLayout {
    /**
     * findLayout returns the first match, so order matters: "org/apache/jsp/tag/web/" must precede
     * "org/apache/jsp/", which also matches it. Prefixes use slashes, so input must be an internal
     * name such as "org/apache/jsp/index_jsp".
     */
    JASPER_WEB_INF_TAG_DOT("org/apache/jsp/tag/web/", "WEB-INF/tags", true, NameDecoder.JASPER_DECODER), 
    JASPER_WEB_INF_TAG("org/apache/jsp/tag/web", "WEB-INF/tags", true, NameDecoder.JASPER_DECODER),
    JASPER_META_INF_TAG_DOT("org/apache/jsp/tag/meta/", "META-INF/tags", true, NameDecoder.JASPER_DECODER),
    JASPER_META_INF_TAG("org/apache/jsp/tag/meta", "META-INF/tags", true, NameDecoder.JASPER_DECODER),
    JASPER_JSP("org/apache/jsp/", null, false, NameDecoder.JASPER_DECODER),
    WAS_WEB_INF_TAG("com/ibm/ws/jsp/tagfile/webinf/", "WEB-INF/tags", true, NameDecoder.WAS_DECODER),
    WAS_JSP("com/ibm/_jsp/", null, false, NameDecoder.WAS_DECODER),
    WL_WEB_INF_TAG("jsp_servlet/_tags/", "WEB-INF/tags", true, NameDecoder.WEBLOGIC_DECODER),
    WL_JSP("jsp_servlet/", null, false, NameDecoder.WEBLOGIC_DECODER),
    RESIN_WEB_INF_TAG("_jsp/_web_22dinf/_tags/", "WEB-INF/tags", true, NameDecoder.RESIN_DECODER),
    RESIN_JSP("_jsp", null, false, NameDecoder.RESIN_DECODER);

    public final String packagePrefix;
    private final String folderPrefix;
    /**
     * Tag layouts keep the bare name as the tag name and default to ".tag"; page layouts leave the
     * tag name null and default to ".jsp".
     */
    private final boolean isTag;
    private final NameDecoder decoder;

    JspLayout(String packagePrefix, String folderPrefix, boolean isTag, NameDecoder decoder) {
      this.packagePrefix = packagePrefix;
      this.folderPrefix = folderPrefix;
      this.isTag = isTag;
      this.decoder = decoder;
    }

    private String withFolderPrefix(String packagePath) {
      return folderPrefix != null ? folderPrefix + '/' + packagePath : packagePath;
    }

    private String decodeName(String name) {
      return name != null ? decoder.decodeName(name) : name;
    }

    /**
     * For example, a tag named "header" with no suffix gives file "header.tag" and tag "header"; a
     * page "list" with suffix "_jspx" gives "list.jspx" and a null tag name.
     */
    private JspLocation createMapping(String packageName, String className, SuffixMapping suffix) {
      if (isTag) {
        String extension = suffix != null ? suffix.extension : ".tag";
        return new JspLocation(this, packageName, className + extension, className);
      } else {
        String extension = suffix != null ? suffix.extension : ".jsp";
        return new JspLocation(this, packageName, className + extension, null);
      }
    }
  }

  /**
   * Computed once, because values() returns a new array on each call.
   */
  public static final JspLayout[] layouts = JspLayout.values();

  /**
   * findSuffix returns the first pair whose key ends the name, so order decides the result:
   * "index__jsp$TagState" falls through to the sixth pair and yields ".jsp" with "index" left.
   */
  @SuppressWarnings("unchecked")
  private static final Pair<String, String>[] suffixPairs = new Pair[] { Pair.of("_jsp", ".jsp"),
      Pair.of("_jspx", ".jspx"), Pair.of("_tag", ".tag"), Pair.of("_tagx", ".tagx"), Pair.of("__jsp", ".jsp"),
      Pair.of("__jsp$TagState", ".jsp"), Pair.of("__jspx", ".jspx"), Pair.of("__jspx", ".jspx"),
      Pair.of("__tag", ".tag"), Pair.of("__tag", ".tag"), Pair.of("__tagx", ".tagx"), Pair.of("__tagx", ".tagx") };

  /**
   * Matches a name ending in an underscore and digits, capturing what precedes it, so "header_1"
   * gives "header".
   */
  private static final Pattern classSuffixPattern = Pattern.compile("(.*)_[0-9]+$");

  private static final class SuffixMapping {

    private final String suffix;

    private final String extension;

    private SuffixMapping(String suffix, String extension) {
      super();
      this.suffix = suffix;
      this.extension = extension;
    }
  }

  /**
   * Trace for "org/apache/jsp/admin/index_jsp": layout JASPER_JSP, path "admin/index_jsp",
   * directory "admin", name "index_jsp", suffix "_jsp" removed, giving file "index.jsp". Returns
   * null when no layout prefix matches.
   */
  public JspLocation resolve(String qualifiedJspClassName) {
    JspLayout layout = findLayout(qualifiedJspClassName);
    if (layout != null) {
      String packagePath = qualifiedJspClassName.substring(layout.packagePrefix.length());
      String path = layout.withFolderPrefix(packagePath.replace('.', '/'));

      String packageName = null;
      String name = path;
      int slashIndex = path.lastIndexOf('/');
      // Without a slash, packageName stays null and the whole path is the name; decodeName passes
      // null through.
      if (slashIndex > -1 && slashIndex < path.length()) {
        packageName = path.substring(0, slashIndex);
        name = path.substring(slashIndex + 1);
      }
      packageName = layout.decodeName(packageName);
      name = layout.decodeName(name);
      // The suffix is looked up on the decoded name, so escapes inside the suffix are already
      // resolved.
      SuffixMapping suffix = findSuffix(name);
      if (suffix != null) {
        name = name.substring(0, name.length() - suffix.suffix.length());
      }
      return layout.createMapping(packageName, name, suffix);
    }
    return null;
  }

  private static JspLayout findLayout(String className) {
    for (JspLayout layout : layouts) {
      if (className.startsWith(layout.packagePrefix)) {
        return layout;
      }
    }
    return null;
  }

  /**
   * For "_jspx_meth_" methods, the remainder is decoded in class-name mode and stripped of its
   * trailing number to become the tag name. "doTag", "_jspService" and every other method return
   * the given location unchanged.
   */
  public JspLocation resolveMethod(JspLocation jspLocation, String method) {
    JspLocation sourceLocation = jspLocation;
    if (method.startsWith("_jspx_meth_")) {
      String methodSuffix = method.substring("_jspx_meth_".length());
      methodSuffix = jspLocation.layout.decoder.decodeClassName(methodSuffix);
      Matcher suffixMatcher = classSuffixPattern.matcher(methodSuffix);
      if (suffixMatcher.matches()) {
        methodSuffix = suffixMatcher.group(1);
      }
      sourceLocation = new JspLocation(jspLocation.layout, jspLocation.packageName, jspLocation.className, methodSuffix);
    } else if (method.equals("doTag")) {
      sourceLocation = jspLocation;
    } else if (method.equals("_jspService")) {
      sourceLocation = jspLocation;
    }
    return sourceLocation;
  }

  /**
   * A null result makes createMapping fall back to the layout's default extension.
   */
  private SuffixMapping findSuffix(String name) {
    for (Pair<String, String> mapPair : suffixPairs) {
      if (name.endsWith(mapPair.left)) {
        return new SuffixMapping(mapPair.left, mapPair.right);
      }
    }
    return null;
  }

  /**
   * Returns the input location if the SMAP does not parse, has no JSP stratum, or yields no file.
   * The file name becomes the last path segment, and the directory changes only when the SMAP
   * gives a path. For tag layouts, a ".tag" or ".tagx" file also becomes the tag name without its
   * extension, so "nav.tag" gives "nav".
   */
  public JspLocation applySmap(JspLocation jspLocation, String smapString) {
    SmapParser rs = SmapParser.parse(smapString);
    if (rs != null && rs.jspStratum != null) {
      SmapParser.FileEntry file = rs.jspStratum.findFile(jspLocation.className);
      if (file != null) {
        String newName = PathUtils.getFileName(file.name);
        String newPackage = jspLocation.packageName;
        if (file.path != null) {
          newPackage = PathUtils.getDirectoryPath(file.path);
        }
        String newMethod = jspLocation.tagName;
        if (jspLocation.layout.isTag && (newName.endsWith(".tagx") || newName.endsWith(".tag"))) {
          int dotIndex = newName.lastIndexOf('.');
          if (dotIndex > -1) {
            newMethod = newName.substring(0, dotIndex);
          }
        }
        return new JspLocation(jspLocation.layout, newPackage, newName, newMethod);
      }
    }
    return jspLocation;
  }
}
