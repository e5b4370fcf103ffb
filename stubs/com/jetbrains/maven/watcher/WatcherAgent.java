// Stand-in for the Maven watcher's Java agent: the watcher observes Maven 3 only, so under Maven 2 its premain does nothing.
package com.jetbrains.maven.watcher;

import java.lang.instrument.Instrumentation;

public class WatcherAgent {
  public static void premain(String args, Instrumentation inst) {
  }
}
