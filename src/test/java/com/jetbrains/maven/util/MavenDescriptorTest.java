/*
 * Checks MavenDescriptor against the Maven 2.2.1 and 3.0.5 installations under target/ and against
 * a folder that holds no Maven, and checks that MavenVersion orders versions by number.
 */
package com.jetbrains.maven.util;

import java.io.File;

import jetbrains.maven.MavenVersion;
import org.junit.Test;

import static org.junit.Assert.*;

public class MavenDescriptorTest {
  @Test
  public void recognisesBundledInstallations() throws Exception {
    MavenDescriptor m2 = MavenDescriptor.create(new File("target/apache-maven-2.2.1"));
    assertEquals(new MavenVersion("2.2.1"), m2.getVersion());
    // Expects classworlds-1.1.jar to be the first boot jar; a boot/ without a plexus-classworlds
    // jar selects the old launcher.
    assertEquals("classworlds-1.1.jar", m2.getBootJars().iterator().next().getName());
    assertEquals("org.codehaus.classworlds.Launcher", m2.getLauncherClassName());

    MavenDescriptor m3 = MavenDescriptor.create(new File("target/apache-maven-3.0.5"));
    assertEquals(3, m3.getVersion().getMajorVersion());
    assertEquals("plexus-classworlds-2.4.jar", m3.getBootJars().iterator().next().getName());
    assertEquals("org.codehaus.plexus.classworlds.launcher.Launcher", m3.getLauncherClassName());
  }

  @Test(expected = UnrecognizedMavenException.class)
  public void rejectsFolderWithoutMaven() throws Exception {
    // src has no lib/ or boot/ subfolder, so listFiles returns null and create throws.
    MavenDescriptor.create(new File("src"));
  }

  @Test
  public void ordersVersionsByNumericParts() {
    assertTrue(new MavenVersion("3.0").compareTo(new MavenVersion("3.0.1")) < 0);
    // 10 ranking above 9 shows that the parts are compared as numbers, not as text.
    assertTrue(new MavenVersion("10").compareTo(new MavenVersion("9")) > 0);
  }
}
