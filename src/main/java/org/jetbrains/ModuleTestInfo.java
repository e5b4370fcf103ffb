/*
 * Per-module test settings: a classpath name given at construction, and include and exclude
 * patterns kept in first-added order, which is their order in each fileset.
 */
package org.jetbrains;

import java.util.Collection;
import java.util.LinkedHashSet;

class ModuleTestInfo {
  private final Collection<Pattern> myPatterns = new LinkedHashSet<Pattern>();
  private final String myClasspath;

  ModuleTestInfo(String classpath) {
    myClasspath = classpath;
  }

  public void addInclude(String include) {
    myPatterns.add(new Include(include));
  }

  public void addExclude(String exclude) {
    myPatterns.add(new Exclude(exclude));
  }

  public Collection<Pattern> getPatterns() {
    return myPatterns;
  }

  public String getClasspath() {
    return myClasspath;
  }
}
