/*
 * Identifies a Tomcat installation through three detectors returned by getContainerDetectors. The
 * first reads the version from the manifest of lib/catalina.jar, the second reads bracketed
 * versions from RELEASE-NOTES*.txt, and the third reads a "Tomcat Version" line from
 * RELEASE-NOTES. Each detector first rules out TomEE, and the two older rules also reject installs
 * whose server/lib/catalina.jar manifest is readable. A detector signals "not this" by throwing
 * IdentificationException or by returning null. identifyContainer wraps the base class scan with
 * logging and turns any Throwable into a null result.
 */
package com.talnolio.xhub.agent;

import com.talnolio.xhub.agent.bundled.org.slf4j.Logger;
import com.talnolio.xhub.agent.bundled.org.slf4j.LoggerFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TomcatIdentifier extends ServerIdentifier
{
  private static final Logger log = LoggerFactory.getLogger("TomcatIdentifier");

  /**
   * Listed from the newest install layout to the oldest.
   */
  private final Collection<Detector> containerDetectors = Arrays.asList(
      new Detector()
      {
        @Override
        public Container detect()
        {
          return detectTomcatVersion();
        }
      }
    , new Detector()
      {
        @Override
        public Container detect()
        {
          return detectOldVersionBasedOnReleaseNotesTxt();
        }
      }
    , new Detector()
      {
        @Override
        public Container detect()
        {
          return detectVeryOldVersionBasedOnTextAtReleaseNotes();
        }
      }
    );

  @Override
  public Container identifyContainer(File file)
  {
    Container result = null;
    try
    {
      log.debug("Checking_Tomcat");
      // Any Throwable, errors included, is logged and leaves the result null, so a failing scan
      // never escapes this method.
      result = super.identifyContainer(file);
      log.debug("Tomcat check done. Answer is " + result);
    }
    catch (Throwable e)
    {
      log.error("Failed check for tomcat", e);
    }
    return result;
  }

  private Container detectTomcatVersion()
  {
    try
    {
      log.debug("rule_TomcatVersion");
      assertNotTomee();
      // Reads Implementation-Version from lib/catalina.jar, passes it through afterColon and
      // parses it as the server version.
      String version = ManifestUtils.afterColon(getContext().getManifestAttribute("Implementation-Version", "lib", "catalina.jar"));
      return new Container(ServerType.TOMCAT, ServerVersion.parse(version));
    }
    catch (IdentificationException ex)
    {
      log.debug("Server setup exception:" + ex.getMessage());
      // Logged and rethrown, so the caller still sees that this rule did not apply.
      throw ex;
    }
    catch (RuntimeException e)
    {
      log.debug("Got exception", e);
      throw e;
    }
  }

  private void assertNotTomee()
  {
    boolean isTomee;
    try
    {
      // A TomEE install is recognised by a lib/tomee-catalina-*.jar file. Only
      // IdentificationException counts as the file being absent; other exceptions propagate.
      getContext().requireFile("lib", "tomee-catalina-*.jar");
      isTomee = true;
    }
    catch (IdentificationException ex)
    {
      isTomee = false;
    }

    if (isTomee)
    {
      throw new IdentificationException("It's TomEE, not Tomcat");
    }
  }

  private void assertNotNewerVersion()
  {
    boolean isNewer;
    try
    {
      // If this manifest attribute can be read, the install is rejected with the newer-version
      // message. Only a failure to read it lets the older rules go on.
      getContext().getManifestAttribute("Implementation-Version", "server", "lib", "catalina.jar");
      isNewer = true;
    }
    catch (IdentificationException ex)
    {
      isNewer = false;
    }

    if (isNewer)
    {
      throw new IdentificationException("It's newer version of Tomcat than processing by the rule");
    }
  }

  private Container detectOldVersionBasedOnReleaseNotesTxt()
  {
    log.debug("rule_TomcatVersion_OldVersion_basedOnReleaseNotesTxt");
    try
    {
      assertNotTomee();
      assertNotNewerVersion();
      // A missing server/lib/tomcat-jk.jar throws IdentificationException, so this rule applies
      // only to installs that have it.
      getContext().requireFile("server", "lib", "tomcat-jk.jar");
      ServerVersion version = findMajorServerVersionAtReleaseNotes(getContext().readFile("RELEASE-NOTES*.txt"));
      if (version == null)
      {
        // No bracketed version in the release notes means no answer from this rule, not an error.
        return null;
      }
      return new Container(ServerType.TOMCAT, version);
    }
    catch (IdentificationException ex)
    {
      log.debug("Server setup exception:" + ex.getMessage());
      throw ex;
    }
    catch (RuntimeException e)
    {
      log.debug("Got exception", e);
      throw e;
    }
  }

  private Container detectVeryOldVersionBasedOnTextAtReleaseNotes()
  {
    log.debug("rule_TomcatVersion_VeryOldVersion_basedOnTextAtReleaseNotes");
    try
    {
      assertNotTomee();
      assertNotNewerVersion();
      String releaseNotes = getContext().readFile("RELEASE-NOTES");
      // Case-insensitive, so a line like "Tomcat Version 4.1.31" matches and group 1 captures
      // 4.1.31. Because each digit run may be followed by a dot, "version 4.1." captures 4.1. with
      // the trailing dot.
      Matcher matcher = Pattern.compile("tomcat\\s+version\\s+((\\d+\\.{0,1})+){1}", Pattern.CASE_INSENSITIVE).matcher(releaseNotes);
      if (!matcher.find())
      {
        return null;
      }
      String versionText = releaseNotes.substring(matcher.start(1), matcher.end(1));
      return new Container(ServerType.TOMCAT, ServerVersion.parse(versionText));
    }
    catch (IdentificationException ex)
    {
      log.debug("Server setup exception:" + ex.getMessage());
      throw ex;
    }
    catch (RuntimeException e)
    {
      log.debug("Got exception", e);
      throw e;
    }
  }

  /**
   * Finds bracketed numbers such as [5.5.23] or [ 5 . 5 ], parses each inner text and keeps the
   * newest by isNewerThan. For example, text holding [5.5.20] and then [5.5.23] yields 5.5.23. On
   * a tie the earlier one is kept, and with no match the result is null.
   */
  static ServerVersion findMajorServerVersionAtReleaseNotes(String releaseNotes)
  {
    Matcher matcher = Pattern.compile("\\[(\\s*\\d+\\s*\\.{0,1}\\s*)+\\]").matcher(releaseNotes);
    ServerVersion result = null;
    while (matcher.find())
    {
      String match = releaseNotes.substring(matcher.start(), matcher.end());
      // Only the brackets are cut off; any spaces inside are passed on to ServerVersion.parse as
      // they are.
      ServerVersion candidate = ServerVersion.parse(match.substring(1, match.length() - 1));
      if (result == null)
      {
        result = candidate;
        continue;
      }
      result = candidate.isNewerThan(result.getVersionParts()) ? candidate : result;
    }
    return result;
  }

  @Override
  public Collection<Detector> getContainerDetectors()
  {
    return containerDetectors;
  }

  @Override
  public Container detectServerTypeOnly(ServerScan scan)
  {
    // Always null: this identifier gives no answer from a ServerScan alone.
    return null;
  }
}
