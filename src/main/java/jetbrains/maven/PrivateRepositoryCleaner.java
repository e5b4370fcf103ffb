/*
 * Offers the agent's directory cleaner one cleanup entry for each private Maven local repository
 * found in the agent configuration.
 */
package jetbrains.maven;

import java.util.Collection;
import java.util.Date;

import jetbrains.buildServer.agent.DirectoryCleanersProvider;
import jetbrains.buildServer.agent.DirectoryCleanersProviderContext;
import jetbrains.buildServer.agent.DirectoryCleanersRegistry;

import org.jetbrains.annotations.NotNull;

/**
 * Providing cleaners for removing unused private maven repositories
 */
public class PrivateRepositoryCleaner implements DirectoryCleanersProvider {

  @NotNull
  public String getCleanerName() {
    return "maven private repositories cleaner";
  }

  public void registerDirectoryCleaners(@NotNull final DirectoryCleanersProviderContext context, @NotNull final DirectoryCleanersRegistry registry) {
    Collection<LocalRepository> allRepos = LocalRepository.getAllPrivateRepos(context.getRunningBuild().getAgentConfiguration());
    for (final LocalRepository repo : allRepos) {
      // Each entry pairs the repository directory with its last-use time, which Date reads as
      // epoch milliseconds, and a callback that defers the work to repo.clean until the cleaner
      // runs it.
      registry.addCleaner(repo.getLocalRepoDirectory(), new Date(repo.whenUsedLast()), new Runnable() {
        public void run() {
          repo.clean();
        }
      });
    }
  }
}
