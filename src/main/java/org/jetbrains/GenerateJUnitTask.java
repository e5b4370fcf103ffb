/*
 * Ant task that writes a standalone Ant build file that runs JUnit over the project's modules. It
 * first parses the properties file into a map from module name to ModuleTestInfo. Module-name
 * globs are matched against project references named module.<name>.source.path or .test.path, and
 * a module is kept only if module.<name>.runtime.classpath also exists. The generated test target
 * gets a junit element whose attributes and jvmargs come from junit.* system properties and a
 * build.properties file beside the output. Inside it go a classpath of runtime-classpath
 * references and a batchtest of filesets over each module's source and test roots. Both file paths
 * must be set before execute runs.
 */
package org.jetbrains;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.selectors.SelectorUtils;

public class GenerateJUnitTask extends Task {

  private String myOutputFilePath;
  private String myPropertiesFilePath;

  private static final String SP_PREFIX = "module.";
  private static final String SP_SOURCE_SUFFIX = ".source.path";
  private static final String SP_TEST_SUFFIX = ".test.path";

  /**
   * Read once per task instance; when true, only module test roots are scanned and source roots
   * are skipped.
   */
  private final boolean mySearchInTestsOnly = "true".equals(System.getProperty("ipr.search.in.tests.only"));

  public void setOutputFile(String outputFilePath) {
    myOutputFilePath = outputFilePath;
  }

  public void setPropertiesFile(String propertiesFile) {
    myPropertiesFilePath = propertiesFile;
  }

  @Override
  public void execute() throws BuildException {
    super.execute();

    PrintStream out = null;
    try {
      // The properties file is parsed before the output stream is opened, so a read failure leaves
      // any existing output file untruncated.
      Map<String, ModuleTestInfo> moduleNameToTestInfo = createModuleNameToTestInfoMap();
      out = new PrintStream(new FileOutputStream(new File(myOutputFilePath)));

      out.println("<project name=\"BuildServerTest\" default=\"test\" basedir=\".\">");
      out.println("<import file=\"${teamcity.build.checkoutDir}\\integrationBuild.xml\"/>");

      // Without a clear.classes target, the generated test target only echoes a message and no
      // junit element is written.
      if (!getProject().getTargets().containsKey("clear.classes")) {
        out.println("<target name=\"test\"><echo message='No tests to run'/></target>");
      } else {
        out.println("<target name=\"test\" depends=\"clear.classes,justDoIt\">");
        // The junit opening tag is left open, so the jvmarg, classpath and batchtest elements
        // written next nest inside it until the closing tag below.
        generateJUnitHeader(out);
        generateJvmArgs(out);
        generateTestClasspath(moduleNameToTestInfo, out);
        generateBatchtest(out, moduleNameToTestInfo);
        out.println("</junit>");
        // failureProperty makes junit set failure_found on failures; check_test, guarded by that
        // property, then fails the build.
        out.println("<antcall target=\"check_test\"/>");
        out.println("</target>");

        generateCheckTestsTarget(out);
      }

      out.println("</project>");
    } catch (IOException e) {
      throw new BuildException(e);
    } finally {
      if (out != null) {
        out.close();
      }
    }
  }

  /**
   * Iterates HashMap keys, so module order in the output is unspecified; modules whose patterns
   * are all excludes get no fileset at all.
   */
  private void generateBatchtest(PrintStream out, Map<String, ModuleTestInfo> moduleNameToTestInfo) {
    out.println("<batchtest>");

    for (final String moduleName : moduleNameToTestInfo.keySet()) {
      if (containsInclude(moduleName, moduleNameToTestInfo)) {
        generateFileSetsForModule(moduleName, out, moduleNameToTestInfo);
      }
    }

    out.println("</batchtest>");
  }

  private static boolean containsInclude(final String moduleName, final Map<String, ModuleTestInfo> moduleNameToTestInfo) {
    final ModuleTestInfo testInfo = moduleNameToTestInfo.get(moduleName);
    for (final Pattern pattern : testInfo.getPatterns()) {
      if (pattern instanceof Include) {
        return true;
      }
    }
    return false;
  }

  private void generateCheckTestsTarget(PrintStream out) {
    out.println("<target name=\"check_test\" if=\"failure_found\">");
    out.println("  <fail message=\"Failures found\"/>");
    out.println("</target>");
  }

  private void generateJvmArgs(PrintStream out) {
    List<String> jvmArgs = loadJvmArgs();
    for (String jvmArg : jvmArgs) {
      out.println("<jvmarg value=\"" + escapeAttributeText(jvmArg) + "\"/>");
    }
  }

  private void generateJUnitHeader(PrintStream out) {
    String forkmode = System.getProperty("junit.forkmode");
    if (forkmode != null && forkmode.length() > 0) {
      // Set before the attributes are written, so a non-empty forkmode also emits fork="on".
      System.setProperty("junit.fork", "on");
    }

    // failureProperty is always written; the closing '>' comes after the optional attributes.
    out.println("<junit failureProperty=\"failure_found\" ");
    addAttribute(out, "haltonfailure");
    addAttribute(out, "haltonerror");
    addAttribute(out, "fork");
    addAttribute(out, "forkmode");
    addAttribute(out, "reloading");
    addAttribute(out, "includeantruntime");
    addAttribute(out, "timeout");
    addAttribute(out, "jvm");
    addAttribute(out, "dir");
    out.print(">\n");
  }

  private void generateTestClasspath(Map<String, ModuleTestInfo> moduleNameToTestInfo, PrintStream out) {
    // A LinkedHashSet keeps first-seen order and drops repeats; every module parsed from one file
    // shares the first line's classpath name, so usually one path reference results.
    Collection<String> classpaths = new LinkedHashSet<String>();

    out.println("<classpath>");

    for (String moduleName : moduleNameToTestInfo.keySet()) {
      ModuleTestInfo testInfo = moduleNameToTestInfo.get(moduleName);
      String classpath = testInfo.getClasspath();

      // This marker puts each module on its own runtime classpath, named by the module instead of
      // the shared value, and skips the existence check.
      if ("#DO_NOT_OVERRIDE#".equals(classpath)) {
        classpaths.add(moduleName);
        continue;
      }

      // Any other value must name a module whose runtime classpath reference exists, or generation
      // stops with a BuildException.
      Object classpathObj = getProject().getReference(getClasspathRefId(classpath));

      if (classpathObj == null) {
        throw new BuildException("Module '" + classpath + "' not found");
      } else {
        classpaths.add(classpath);
      }
    }

    for (String classpath : classpaths) {
      out.println("<path refid=\"" + getClasspathRefId(classpath) + "\"/>");
    }

    out.println("</classpath>");
  }

  /**
   * For example, core gives module.core.runtime.classpath; runtimeClasspathForModuleExists uses
   * the same format to decide eligibility.
   */
  private String getClasspathRefId(String moduleName) {
    return SP_PREFIX + moduleName + ".runtime.classpath";
  }

  private void generateFileSetsForModule(final String moduleName, PrintStream out, final Map<String, ModuleTestInfo> moduleNameToTestInfo) {
    // The cast passes null through, handled below; for module core the lookups are
    // module.core.source.path and module.core.test.path.
    Path moduleSourcePath = (Path) getProject().getReference(SP_PREFIX + moduleName + SP_SOURCE_SUFFIX);

    if (!mySearchInTestsOnly && moduleSourcePath != null) {
      printFileset(moduleName, out, moduleNameToTestInfo, moduleSourcePath);
    }

    Path moduleTestPath = (Path) getProject().getReference(SP_PREFIX + moduleName + SP_TEST_SUFFIX);

    if (moduleTestPath != null) {
      printFileset(moduleName, out, moduleNameToTestInfo, moduleTestPath);
    }
  }

  private void printFileset(String moduleName, PrintStream out, final Map<String, ModuleTestInfo> moduleNameToTestInfo, Path moduleSourcePath) {
    // Each root directory of the Path gets its own fileset, each repeating the module's full
    // pattern list in insertion order.
    String[] pathElements = moduleSourcePath.list();

    for (String s : pathElements) {
      out.println("<fileset dir=\"" + s + "\">");

      final ModuleTestInfo info = moduleNameToTestInfo.get(moduleName);

      for (Pattern pattern : info.getPatterns()) {
        pattern.printInstruction(out);
      }

      out.println("</fileset>");
    }
  }

  /**
   * A null or empty junit.<attrName> omits the attribute; otherwise it is written as given plus a
   * trailing space, e.g. junit.timeout=60000 gives timeout="60000".
   */
  private void addAttribute(PrintStream out, String attrName) {
    String attrValue = System.getProperty("junit." + attrName);

    if (attrValue != null && attrValue.length() > 0) {
      out.print(attrName + "=\"" + attrValue + "\" ");
    }
  }

  private List<String> loadJvmArgs() {
    ArrayList<String> result = new ArrayList<String>();

    // One argument per line; readLine splits on \n, \r or \r\n and blank lines are dropped, so
    // "-Xmx512m\n\n-ea" yields two arguments.
    String jvmArguments = System.getProperty("junit.jvmargs");

    if (jvmArguments != null) {
      BufferedReader reader = new BufferedReader(new StringReader(jvmArguments));

      try {
        String line;
        while ((line = reader.readLine()) != null) {
          if (line.length() > 0) {
            result.add(line);
          }
        }
      } catch (IOException e) {
        // ignore
      }
    }

    // Each entry of build.properties in the output file's directory becomes a -D argument after
    // the junit.jvmargs entries; an IOException while opening or loading is ignored, keeping
    // whatever was read.
    Properties properties = new Properties();
    try {
      FileInputStream in = new FileInputStream(new File(new File(myOutputFilePath).getParentFile(), "build.properties"));
      try {
        properties.load(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      // ignore
    }

    // Order follows the Properties enumeration, not the order in the file.
    for (Enumeration names = properties.propertyNames(); names.hasMoreElements();) {
      Object name = names.nextElement();
      result.add("-D" + name + "=" + properties.getProperty((String)name));
    }

    return result;
  }

  private Map<String, ModuleTestInfo> createModuleNameToTestInfoMap() throws IOException {
    Map<String, ModuleTestInfo> result = new HashMap<String, ModuleTestInfo>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(myPropertiesFilePath))));
    try {
      // Shared by every module created below; a blank first line leaves it null.
      String classpath = null;

      boolean isFirstLine = true;
      String line;
      while ((line = reader.readLine()) != null) {
        // NOTE: first line may identify classpath name to be used
        if (isFirstLine) {
          // The first line is always consumed as the classpath name, never as a pattern.
          if (line.length() > 0) {
            classpath = line;
          }
        } else {
          boolean isInclude = true;
          if (line.startsWith("-")) {
            isInclude = false;
            line = line.substring(1);
          } else if (line.startsWith("+")) {
            line = line.substring(1);
          }
          int moduleSeparatorIndex = line.indexOf(':');
          String moduleNamePattern;
          if (moduleSeparatorIndex < 0) {
            // Without a colon the line applies to every eligible module; index -1 makes
            // substring(index+1) below take the whole line.
            moduleNamePattern = "*";
            moduleSeparatorIndex = -1;
          } else {
            moduleNamePattern = line.substring(0, moduleSeparatorIndex);
          }
          // When no eligible module matches, the line is dropped silently.
          List<String> moduleNames = findModuleNameListByPattern(moduleNamePattern);
          for (String moduleName : moduleNames) {
            // A module's ModuleTestInfo is created on the first line that matches it; later lines
            // only add patterns.
            if (!result.containsKey(moduleName)) {
              result.put(moduleName, new ModuleTestInfo(classpath));
            }
            if (isInclude) {
              result.get(moduleName).addInclude(line.substring(moduleSeparatorIndex+1));
            } else {
              result.get(moduleName).addExclude(line.substring(moduleSeparatorIndex+1));
            }
          }
        }
        isFirstLine = false;
      }
    } finally {
      reader.close();
    }

    return result;
  }

  private List<String> findModuleNameListByPattern(String moduleNamePattern) {
    // A LinkedHashSet keeps a module from being listed twice when both its source and test path
    // references exist.
    Set<String> result = new LinkedHashSet<String>();
    Map references = getProject().getReferences();
    for (Object o : references.keySet()) {
      String refId = (String)o;
      // Only Path-valued references whose id starts with module. are considered; keys are cast to
      // String.
      if (references.get(refId) instanceof Path && refId.startsWith(SP_PREFIX)) {
        addModuleIfPossible(moduleNamePattern, result, refId, SP_SOURCE_SUFFIX);
        addModuleIfPossible(moduleNamePattern, result, refId, SP_TEST_SUFFIX);
      }
    }
    return new ArrayList<String>(result);
  }

  private void addModuleIfPossible(String moduleNamePattern, Set<String> result, String refId, String suffix) {
    if (refId.endsWith(suffix)) {
      // Strips prefix and suffix, so module.core.test.path with suffix .test.path gives core; it
      // qualifies only with a runtime classpath and a name matching the wildcard pattern.
      String moduleName = refId.substring(SP_PREFIX.length(), refId.length()-suffix.length());
      boolean hasRuntimeClasspath = runtimeClasspathForModuleExists(moduleName);
      boolean matchesModulePattern = SelectorUtils.match(moduleNamePattern, moduleName);
      if (hasRuntimeClasspath && matchesModulePattern) {
        result.add(moduleName);
      }
    }
  }

  private boolean runtimeClasspathForModuleExists(String moduleName) {
    // instanceof is false for null, so an absent reference means not eligible.
    return getProject().getReference(getClasspathRefId(moduleName)) instanceof Path;
  }

  /**
   * Returns an entity for characters that cannot stand literally in a double-quoted XML attribute,
   * null otherwise; CR, LF and tab become character references so attribute normalization keeps
   * them.
   */
  private static String escapeChar(char c) {
    switch (c) {
      case '<':  return "&lt;";
      case '>':  return "&gt;";
      case '\"': return "&quot;";
      case '&':  return "&amp;";
      case '\r': return "&#13;";
      case '\n': return "&#10;";
      case '\t': return "&#9;";
      default:   return null;
    }
  }

  public static String escapeAttributeText(String text) {
    StringBuffer buffer = null;
    for (int i = 0; i < text.length(); i++) {
      final char ch = text.charAt(i);
      final String quotation = escapeChar(ch);
      // The buffer is created only at the first character that needs escaping, after the prefix
      // before it is copied. Text without such characters is returned unchanged, and "a<b" gives
      // "a&lt;b".
      if (buffer == null) {
        if (quotation != null) {
          // Twenty spare characters leave room for a few entities before the buffer grows.
          buffer = new StringBuffer(text.length() + 20);
          buffer.append(text.substring(0, i));
          buffer.append(quotation);
        }
      } else {
        if (quotation == null) {
          buffer.append(ch);
        } else {
          buffer.append(quotation);
        }
      }
    }
    return buffer == null ? text : buffer.toString();
  }
}
