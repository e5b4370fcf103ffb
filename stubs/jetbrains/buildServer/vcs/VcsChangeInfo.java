// Stand-in for the build agent's API: one changed file of a build.
package jetbrains.buildServer.vcs;

public interface VcsChangeInfo {
  String getRelativeFileName();
}
