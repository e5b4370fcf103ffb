/*
 * Works out which Maven modules are touched by a set of changed files and which other modules they
 * build on. All work happens in the constructor: each module is rated NONE, LOCAL or TRANSITIVE
 * against the changed files, and each TRANSITIVE module triggers a scan for modules that depend on
 * it through a parent, plugin or dependency, which are rated in turn. Modules reached through
 * parents, plugins and dependencies of affected modules then become upstream unless affected
 * themselves. Modules with collected projects are removed from all three result sets at the end.
 */
package jetbrains.maven;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jetbrains.buildServer.maven.model.Dependency;
import jetbrains.buildServer.maven.model.MavenGAV;
import jetbrains.buildServer.maven.model.MavenPlugin;
import jetbrains.buildServer.maven.model.TCMavenBuild;
import jetbrains.buildServer.maven.model.TCMavenProjectModel;
import jetbrains.buildServer.util.FileUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ChangeImpactAnalyzer
{
  private static final String TEST_SCOPE = "test";

  /**
   * Modules keyed by full GAV; used for parent and plugin lookups.
   */
  @NotNull
  private final Map<MavenGAV,TCMavenProjectModel> myAllModules;

  /**
   * Same modules keyed by group and artifact only, so a dependency finds a module whatever version
   * it names; if two modules share group and artifact, the last one put wins.
   */
  @NotNull
  private final Map<String,TCMavenProjectModel> myAllGAKeyedModules;

  @NotNull
  private final Set<TCMavenProjectModel> myDirectlyAffectedModules;

  @NotNull
  private final Set<TCMavenProjectModel> myAllAffectedModules;

  @NotNull
  private final Set<TCMavenProjectModel> myUpstreamModules;

  ChangeImpactAnalyzer(@NotNull final Collection<TCMavenProjectModel> modules, @NotNull final Collection<File> changedFiles)
  {
    myDirectlyAffectedModules = new HashSet<TCMavenProjectModel>();
    myAllAffectedModules = new HashSet<TCMavenProjectModel>();
    myUpstreamModules = new HashSet<TCMavenProjectModel>();

    myAllModules = new HashMap<MavenGAV, TCMavenProjectModel>(modules.size());
    myAllGAKeyedModules = new HashMap<String, TCMavenProjectModel>(modules.size());
    for (TCMavenProjectModel module : modules) {
      myAllModules.put(module.getGAV(), module);
      myAllGAKeyedModules.put(getGAKey(module.getGAV()), module);
    }
    // Must run before the upstream pass, which starts from the affected set filled here.
    checkDirectlyAffected(changedFiles);

    for (TCMavenProjectModel module : myAllAffectedModules) {
      collectAllUpstreamModules(module);
    }
    // A module that is both affected and depended on counts as affected, not upstream.
    myUpstreamModules.removeAll(myAllAffectedModules);

    // Aggregators are pruned only now, after they have taken part as parents in the traversal
    // above.
    removeNonLeafs(myAllAffectedModules);
    removeNonLeafs(myDirectlyAffectedModules);
    removeNonLeafs(myUpstreamModules);
  }

  /**
   * Gets the modules this build depends on.
   *
   * @return Modules marked as upstream.
   */
  @NotNull
  public Collection<TCMavenProjectModel> getUpstreamModules()
  {
    return Collections.unmodifiableCollection(myUpstreamModules);
  }

  /**
   * Gets the modules that have changes on their own. Per the semantics of the underlying algorithm,
   * a changed aggregator module <b>does not</b> lead to collection marked as directly affected
   * all of its children - instead, only the corresponding leaf modules will be marked as affected.
   *
   * @return Modules marked as directly affected.
   */
  @NotNull
  public Collection<TCMavenProjectModel> getDirectlyAffectedModules()
  {
    return Collections.unmodifiableCollection(myDirectlyAffectedModules);
  }

  /**
   * Directly affected modules plus every module reached through a TRANSITIVE link, without
   * aggregators.
   */
  @NotNull
  public Collection<TCMavenProjectModel> getAllAffectedModules()
  {
    return Collections.unmodifiableCollection(myAllAffectedModules);
  }

  private void removeNonLeafs(@NotNull final Set<TCMavenProjectModel> modules)
  {
    for (Iterator<TCMavenProjectModel> iterator = modules.iterator(); iterator.hasNext();) {
      TCMavenProjectModel candidate = iterator.next();
      if (isAggregator(candidate)) {
        iterator.remove();
      }
    }
  }

  /**
   * Follows dependencies by group and artifact but plugins and the parent by exact GAV, so a
   * plugin or parent naming a version other than the reactor module's is not followed.
   */
  private void collectAllUpstreamModules(@NotNull final TCMavenProjectModel module)
  {
    TCMavenProjectModel found;
    for (Dependency dep : module.getDependencies()) {
      found = findModuleByGA(dep.getGAV());
      if (found != null) {
        myUpstreamModules.add(found);
        collectAllUpstreamModules(found);
      }
    }
    TCMavenBuild build = module.getBuild();
    if (build != null) {
      for (MavenPlugin plugin : build.getPlugins()) {
        found = findModuleByGAV(plugin.getGAV());
        if (found != null) {
          myUpstreamModules.add(found);
          collectAllUpstreamModules(found);
        }
      }
    }
    TCMavenProjectModel parent = module.getParent();
    if (parent != null) {
      found = findModuleByGAV(parent.getGAV());
      if (found != null) {
        myUpstreamModules.add(found);
        collectAllUpstreamModules(found);
      }
    }
  }

  @Nullable
  private TCMavenProjectModel findModuleByGA(@NotNull final MavenGAV gav)
  {
    return myAllGAKeyedModules.get(getGAKey(gav));
  }

  @Nullable
  private TCMavenProjectModel findModuleByGAV(@NotNull final MavenGAV gav)
  {
    return myAllModules.get(gav);
  }

  /**
   * A module with any level above NONE against the files counts as directly affected;
   * markAffectedAndGoDeeper then spreads TRANSITIVE levels to its dependents.
   */
  private void checkDirectlyAffected(@NotNull final Collection<File> changedFiles)
  {
    for (TCMavenProjectModel module : myAllModules.values()) {
      ImpactLevel level = assessImpact(module, changedFiles);
      if (!level.equals(ImpactLevel.NONE)) {
        myDirectlyAffectedModules.add(module);
      }
      markAffectedAndGoDeeper(module, level);
    }
  }

  private void checkDependents(@NotNull final TCMavenProjectModel dependency)
  {
    for (TCMavenProjectModel module : myAllModules.values()) {
      ImpactLevel level = assessImpact(module, dependency);
      markAffectedAndGoDeeper(module, level);
    }
  }

  /**
   * Takes the highest level over all files and stops once TRANSITIVE is reached; for files [test
   * source file, module file] the level goes NONE, LOCAL, TRANSITIVE. An empty collection gives
   * NONE.
   */
  private ImpactLevel assessImpact(@NotNull final TCMavenProjectModel module, @NotNull final Collection<File> changedFiles)
  {
    ImpactLevel level = ImpactLevel.NONE;
    for (File changedFile : changedFiles) {
      level = ImpactLevel.upgrade(level, assessImpact(module, changedFile));
      if (level.isTopmost()) break;
    }
    return level;
  }

  /**
   * Being the parent, or matching a plugin by group and artifact, gives TRANSITIVE; the first
   * dependency with the same group and artifact decides between LOCAL and TRANSITIVE; no link
   * gives NONE.
   */
  private ImpactLevel assessImpact(@NotNull final TCMavenProjectModel module,
                                   @NotNull final TCMavenProjectModel dependencyCandidate)
  {
    // plugins and parents are viewed as TRANSITIVE
    if (dependencyCandidate.equals(module.getParent())) {
      return ImpactLevel.TRANSITIVE;
    }
    TCMavenBuild build = module.getBuild();
    if (build != null) {
      for (MavenPlugin plugin : build.getPlugins()) {
        if (isSameGA(plugin.getGAV(), dependencyCandidate)) {
          return ImpactLevel.TRANSITIVE;
        }
      }
    }
    for (Dependency dep : module.getDependencies()) {
      if (isSameGA(dep.getGAV(), dependencyCandidate)) {
        // LOCAL marks the module affected without rescanning its dependents, so a test-scoped link
        // ends the chain here.
        return TEST_SCOPE.equals(dep.getScope())
               ? ImpactLevel.LOCAL
               : ImpactLevel.TRANSITIVE;
      }
    }
    return ImpactLevel.NONE;
  }

  private static boolean isSameGA(@NotNull final MavenGAV gav, @NotNull final TCMavenProjectModel model)
  {
    return gav.getArtifactId().equals(model.getArtifactId()) && gav.getGroupId().equals(model.getGroupId());
  }

  @NotNull
  private static String getGAKey(MavenGAV gav)
  {
    // Version, type and classifier are passed as null, so the key depends on group and artifact
    // alone.
    return MavenGAV.createFrom(gav.getGroupId(), gav.getArtifactId(), null, null, null).getTypelessVersionedKey();
  }

  private static boolean isAggregator(@NotNull final TCMavenProjectModel module)
  {
    // A module listing any collected projects is an aggregator; one with none is a leaf.
    return !module.getCollectedProjects().isEmpty();
  }

  /**
   * A change to the module's own file is TRANSITIVE for any module, aggregator or not; other files
   * are rated only for leaves.
   */
  @NotNull
  private ImpactLevel assessImpact(@NotNull final TCMavenProjectModel module, @NotNull final File change)
  {
    if (change.equals(module.getFile())) {
      return ImpactLevel.TRANSITIVE;
    } else if (!isAggregator(module)) {
      TCMavenBuild buildData = module.getBuild();
      // Test sources are checked before the base directory so that a test file inside the base
      // directory rates LOCAL rather than TRANSITIVE.
      if (buildData != null && FileUtil.isAncestor(buildData.getTestSourceDirectory(), change, true)) {
        return ImpactLevel.LOCAL;
      } else {
        File baseDir = module.getBasedir();
        if (baseDir != null && FileUtil.isAncestor(baseDir, change, true)) { // baseDir can be null
          return ImpactLevel.TRANSITIVE;
        }
      }
    }
    return ImpactLevel.NONE;
  }

  /**
   * LOCAL only adds the module to the affected set; TRANSITIVE also rescans every module for
   * dependents of this one, recursively.
   */
  private void markAffectedAndGoDeeper(TCMavenProjectModel module, ImpactLevel level)
  {
    if (level != ImpactLevel.NONE) {
      myAllAffectedModules.add(module);
      if (level == ImpactLevel.TRANSITIVE) checkDependents(module);
    }
  }


  /**
   * Constants are ordered weakest to strongest; upgrade and isTopmost rely on this declaration
   * order.
   */
  enum ImpactLevel
  {
    NONE, LOCAL, TRANSITIVE;

    @NotNull
    public static ImpactLevel upgrade(@NotNull final ImpactLevel curLevel, @NotNull final ImpactLevel newLevel)
    {
      ImpactLevel[] levels = values();
      // Keeps the stronger level: upgrade(LOCAL, NONE) gives LOCAL, upgrade(LOCAL, TRANSITIVE)
      // gives TRANSITIVE.
      return levels[Math.max(curLevel.ordinal(), newLevel.ordinal())];
    }

    boolean isTopmost()
    {
      // True only for the last constant, TRANSITIVE.
      return ordinal() >= values().length - 1;
    }
  }
}
