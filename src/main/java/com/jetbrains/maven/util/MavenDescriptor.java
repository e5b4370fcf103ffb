/*
 * Recognizes a Maven installation folder from the jars in its lib/ and boot/ subfolders. create
 * lists both folders. It asks readCoreVersion for the maven-core version held in the
 * pom.properties of a candidate lib/ jar, then builds a descriptor holding that version and all
 * boot/ jars. getLauncherClassName later picks the launcher class by looking at the names of those
 * boot jars. A folder that lacks either subfolder, has an empty boot/, or yields no core version
 * fails with UnrecognizedMavenException.
 */
package com.jetbrains.maven.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jetbrains.maven.MavenVersion;

import org.jetbrains.annotations.NotNull;

/**
 * Describes a Maven installation: its version, the jars of boot/ and the launcher they start.
 */
public class MavenDescriptor {
  /**
   * Entry path inside the jar; readCoreVersion returns null for a candidate jar that lacks it.
   */
  private static final String CORE_POM_PROPERTIES = "META-INF/maven/org.apache.maven/maven-core/pom.properties";
  private static final String PLEXUS_LAUNCHER = "org.codehaus.plexus.classworlds.launcher.Launcher";
  private static final String CLASSWORLDS_LAUNCHER = "org.codehaus.classworlds.Launcher";

  @NotNull
  private final MavenVersion myVersion;
  @NotNull
  private final Collection<File> myBootJars;

  private MavenDescriptor(@NotNull MavenVersion version, @NotNull Collection<File> bootJars) {
    myVersion = version;
    myBootJars = bootJars;
  }

  /**
   * The version comes from the pom.properties of maven-core inside the jar of lib/ that holds it:
   * maven-core-*.jar, maven-*-uber.jar, or a jar named without a version.
   */
  @NotNull
  public static MavenDescriptor create(@NotNull File mavenHome) throws UnrecognizedMavenException {
    final FileFilter jars = new FileFilter() {
      public boolean accept(File file) {
        return file.getName().endsWith(".jar");
      }
    };
    // listFiles returns null when the folder is missing or cannot be read, so the check below
    // rejects such a home.
    final File[] libJars = new File(mavenHome, "lib").listFiles(jars);
    final File[] bootJars = new File(mavenHome, "boot").listFiles(jars);
    // A boot/ folder that holds no jars is rejected as well.
    if (libJars != null && bootJars != null && bootJars.length > 0) {
      // The first lib/ jar in listFiles order that yields a version wins, and listFiles promises
      // no particular order.
      for (File jar : libJars) {
        final String version = readCoreVersion(jar);
        if (version != null) {
          try {
            // An IllegalArgumentException raised while building the descriptor is rethrown as the
            // checked exception with the same message.
            return new MavenDescriptor(new MavenVersion(version), Arrays.asList(bootJars));
          } catch (IllegalArgumentException e) {
            throw new UnrecognizedMavenException(e.getMessage());
          }
        }
      }
    }
    throw new UnrecognizedMavenException("Unrecognized Maven installation: " + mavenHome.getAbsolutePath());
  }

  private static String readCoreVersion(@NotNull File jar) {
    final String name = jar.getName();
    // Only jars named maven-core* or *-uber.jar are opened; any other name returns null without
    // reading the file.
    if (!name.startsWith("maven-core") && !name.endsWith("-uber.jar")) return null;
    try {
      final ZipFile zip = new ZipFile(jar);
      try {
        final ZipEntry entry = zip.getEntry(CORE_POM_PROPERTIES);
        if (entry == null) return null;
        final Properties properties = new Properties();
        final InputStream in = zip.getInputStream(entry);
        try {
          properties.load(in);
        } finally {
          in.close();
        }
        // Null when the properties file has no version key, so the caller moves on to the next
        // jar.
        return properties.getProperty("version");
      } finally {
        zip.close();
      }
    } catch (IOException e) {
      // A jar that cannot be opened or read counts as not holding the version.
      return null;
    }
  }

  @NotNull
  public MavenVersion getVersion() {
    return myVersion;
  }

  @NotNull
  public Collection<File> getBootJars() {
    return myBootJars;
  }

  /**
   * plexus-classworlds' launcher, or the old classworlds one that Maven 2 boots with.
   */
  @NotNull
  public String getLauncherClassName() {
    // For example, plexus-classworlds-2.4.jar selects PLEXUS_LAUNCHER, while a boot/ holding only
    // classworlds-1.1.jar falls through to CLASSWORLDS_LAUNCHER.
    for (File jar : myBootJars) {
      if (jar.getName().startsWith("plexus-classworlds")) return PLEXUS_LAUNCHER;
    }
    return CLASSWORLDS_LAUNCHER;
  }
}
