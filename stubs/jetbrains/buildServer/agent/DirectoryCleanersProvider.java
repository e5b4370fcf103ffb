// Stand-in for the build agent's API: a plug-in part that offers folders to delete when the agent frees disk space.
package jetbrains.buildServer.agent;

public interface DirectoryCleanersProvider {
  String getCleanerName();

  void registerDirectoryCleaners(DirectoryCleanersProviderContext context, DirectoryCleanersRegistry registry);
}
