// Stand-in for the Maven watcher component: reports module starts and ends as service messages and writes the build info; it observes Maven 3 only, under Maven 2 its premain does nothing.
package com.jetbrains.maven.watcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.buildServer.messages.serviceMessages.ServiceMessage;
import org.apache.maven.eventspy.AbstractEventSpy;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.project.MavenProject;

public class WatcherEventSpy extends AbstractEventSpy {
  private final StringBuilder myModules = new StringBuilder();

  @Override
  public void onEvent(Object event) throws Exception {
    if (!(event instanceof ExecutionEvent)) return;
    ExecutionEvent.Type type = ((ExecutionEvent) event).getType();
    MavenProject project = ((ExecutionEvent) event).getProject();
    switch (type) {
      case ProjectStarted:
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put("projectId", project.getId());
        attrs.put("groupId", project.getGroupId());
        attrs.put("artifactId", project.getArtifactId());
        attrs.put("testReportsDir", project.getBuild().getDirectory() + "/surefire-reports");
        System.out.println(ServiceMessage.asString("projectStarted", attrs));
        break;
      case ProjectSucceeded:
      case ProjectFailed:
        System.out.println(ServiceMessage.asString("projectFinished", Collections.singletonMap("projectId", project.getId())));
        // and, like a skipped module, goes into the build info
      case ProjectSkipped:
        myModules.append("  <module groupId=\"").append(project.getGroupId()).append("\" artifactId=\"").append(project.getArtifactId())
          .append("\" result=\"").append(type.name().substring("Project".length()).toUpperCase()).append("\"/>\n");
        break;
      case SessionEnded:
        String reportFile = System.getProperty("com.jetbrains.maven.watcher.report.file");
        if (reportFile != null) {
          Files.write(new File(reportFile).toPath(), ("<build-info>\n" + myModules + "</build-info>\n").getBytes(StandardCharsets.UTF_8));
        }
        break;
      default:
    }
  }
}
