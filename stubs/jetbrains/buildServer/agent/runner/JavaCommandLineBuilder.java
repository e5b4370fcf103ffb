// Stand-in for the build agent's API: makes the command line of a java process.
package jetbrains.buildServer.agent.runner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jetbrains.buildServer.util.FileUtil;

public class JavaCommandLineBuilder {
  private String myJavaHome;
  private String myBaseDir = ".";
  private String myWorkingDir;
  private Map<String, String> mySystemProperties = Collections.emptyMap();
  private Map<String, String> myEnv = Collections.emptyMap();
  private List<String> myJvmArgs = Collections.emptyList();
  private String myClassPath;
  private String myMainClass;
  private List<String> myProgramArgs = Collections.emptyList();

  /** Null means the running JVM's home; a relative home is taken from the base folder. */
  public void setJavaHome(String javaHome) {
    myJavaHome = javaHome;
  }

  public void setBaseDir(String baseDir) {
    myBaseDir = baseDir;
  }

  public void setWorkingDir(String workingDir) {
    myWorkingDir = workingDir;
  }

  public void setSystemPrperties(Map<String, String> systemProperties) {
    mySystemProperties = systemProperties;
  }

  public void setEnvVariables(Map<String, String> env) {
    myEnv = env;
  }

  public void setJvmArgs(List<String> jvmArgs) {
    myJvmArgs = jvmArgs;
  }

  public void setClassPath(String classPath) {
    myClassPath = classPath;
  }

  public void setMainClass(String mainClass) {
    myMainClass = mainClass;
  }

  public void setProgramArgs(List<String> programArgs) {
    myProgramArgs = programArgs;
  }

  public ProgramCommandLine build() throws CannotBuildCommandLineException {
    final File home = myJavaHome == null ? new File(System.getProperty("java.home")) : FileUtil.resolvePath(new File(myBaseDir), myJavaHome);
    // This stub looks only for bin/java, so on Windows, where the executable is bin/java.exe, the
    // isFile check fails and build throws, unlike the real builder, which works there.
    final File java = new File(home, "bin/java");
    if (!java.isFile()) throw new CannotBuildCommandLineException("Java executable not found: " + java);
    if (myMainClass == null) throw new CannotBuildCommandLineException("Main class is not set");
    final List<String> args = new ArrayList<String>(myJvmArgs);
    for (Map.Entry<String, String> entry : mySystemProperties.entrySet()) {
      args.add("-D" + entry.getKey() + "=" + entry.getValue());
    }
    if (myClassPath != null) {
      args.add("-classpath");
      args.add(myClassPath);
    }
    args.add(myMainClass);
    args.addAll(myProgramArgs);
    final String workingDir = FileUtil.resolvePath(new File(myBaseDir), myWorkingDir == null ? "." : myWorkingDir).getPath();
    return new ProgramCommandLine() {
      public String getExecutablePath() {
        return java.getAbsolutePath();
      }

      public String getWorkingDirectory() {
        return workingDir;
      }

      public List<String> getArguments() {
        return args;
      }

      public Map<String, String> getEnvironment() {
        return myEnv;
      }
    };
  }
}
