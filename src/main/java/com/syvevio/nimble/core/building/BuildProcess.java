/*
 * Builds a part graph group by group in the given order and tears it down again. For each part it
 * uses a PartBuilder that getBuilder finds as the implementation of the capability answering the
 * part's builder requirement. build first localises artifacts for every part. Then, for each
 * group, it runs the distinct pre-cycle actions, pre-builds all parts, builds them and registers
 * their entities with the runtime, and runs the distinct post-cycle actions. destroy walks the
 * groups forward or reversed and collects failure reports instead of stopping. It releases
 * artifacts, and only then throws.
 */
package com.syvevio.nimble.core.building;

import com.syvevio.nimble.core.api.InstallException;
import com.syvevio.nimble.core.api.InstallFailureReport;
import com.syvevio.nimble.core.api.ModelRuntime;
import com.syvevio.nimble.core.graph.PartGraph;
import com.syvevio.nimble.core.resolving.PartLoop;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Entity;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BuildProcess {
  
  private final ModelRuntime runtime;
  private final PartGraph graph;
  private final List<PartLoop> sortedGroups;

  public BuildProcess(ModelRuntime runtime, PartGraph graph, List<PartLoop> sortedGroups) {
    this.runtime = runtime;
    this.graph = graph;
    this.sortedGroups = sortedGroups;
  }

  public void build(boolean revertOnFail) throws InstallException {
    
    List<Part> builtParts = new ArrayList<>();
    // This runs outside the try, so a failure while localising propagates without any revert.
    localiseArtifacts(sortedGroups);
    try {
      for(PartLoop g: sortedGroups){

        // collect pre cycle actions
        Set<CycleScopedAction> precas = new HashSet<>();
        // A set keeps one entry per distinct action by equals/hashCode, so an action shared by
        // several parts of the group runs once. The run order follows the HashSet, not the part
        // order.
        for (Part p : g.getParts()) {
          CycleScopedAction pca = getPreCycleAction(p);
          if (pca != null) {
            precas.add(pca);
          }
        }
        
        // fire off pre cycle scoped creation code
        for(CycleScopedAction pca: precas){
          pca.run();
        }

        // All preBuild calls of a group complete before the first build call of that group.
        for (Part part : g.getParts()) {
          preBuildPart(part);
          builtParts.add(part);
        }

        // build each part and register its entity with the runtime
        for (Part part : g.getParts()) {
          buildPart(part);
        }
        
        // collect post creation actions
        Set<CycleScopedAction> postcas = new HashSet<>();
        for (Part p : g.getParts()) {
          CycleScopedAction pca = getPostCycleAction(p);
          if (pca != null) {
            postcas.add(pca);
          }
        }
        // fire off post cycle scoped creation code
        for(CycleScopedAction pca: postcas){
          pca.run();
        }

      }
    } catch (InstallException | RuntimeException e) {
      // On failure every group is destroyed in reverse order, and parts that never got an entity
      // are skipped by destroyPart. Errors from this teardown are only printed, so the exception
      // rethrown is the original one.
      if (revertOnFail)
        try {
          destroy(true);
        } catch (RuntimeException e1) {
          e1.printStackTrace();
        } catch (InstallException e1) {
          e1.printStackTrace();
        }
      throw e;
    }
  }
  
  public void destroy(boolean abortedBuild) throws InstallException {
    List<InstallFailureReport> reports = new ArrayList<>();
    // The list is copied so that reversing it for an aborted build leaves sortedGroups untouched.
    List<PartLoop> groupsToDestroy = new ArrayList<>(sortedGroups);
    if(abortedBuild)
      Collections.reverse(groupsToDestroy);
    destroyGroups(groupsToDestroy, reports);

    
    // Artifacts are released even when some destroys failed; the collected reports are thrown
    // afterwards as one InstallException.
    releaseUnusedArtifacts(groupsToDestroy);
    
    if (!reports.isEmpty())
      throw new InstallException(reports);
  }
  
  private void destroyGroups(List<PartLoop> groups, List<InstallFailureReport> reports) {
    for(PartLoop g: groups){
      destroyParts(reports, new ArrayList<>(g.getParts()));
    }
  }
  
  private void destroyParts(List<InstallFailureReport> reports, List<Part> parts) {
    for (Part part : parts) {
      List<InstallFailureReport> destroyReports = destroyPart(part);
      if (destroyReports != null)
        reports.addAll(destroyReports);
    }
  }
  
  private CycleScopedAction getPreCycleAction(Part part){
    PartBuilder builder = getBuilder(part);
    if (builder == null)
      throw new IllegalStateException("Unknown builder for " + part);
    
    return builder.getPreCycleAction();
  }

  private CycleScopedAction getPostCycleAction(Part part){
    PartBuilder builder = getBuilder(part);
    if (builder == null)
      throw new IllegalStateException("Unknown builder for " + part);
    
    return builder.getPostCycleAction();
  }

  private void preBuildPart(Part part) throws InstallException {
    PartBuilder builder = getBuilder(part);
    if (builder == null)
      throw new IllegalStateException("Unknown builder for " + part);

    builder.preBuild(part, graph, runtime);
  }

  /**
   * The entity is registered under its part, and that registration is what lets getBuilder later
   * find builders provided by this part.
   */
  private Entity buildPart(Part part) throws InstallException {
    PartBuilder builder = getBuilder(part);
    Entity entity = builder.build(part, graph, runtime);
    runtime.addEntity(part, entity);
    return entity;
  }

  private List<InstallFailureReport> destroyPart(Part part) {
    List<InstallFailureReport> failureReports = null;
    try {
      PartBuilder builder = getBuilder(part);
      // The builder's destroy is called only for parts whose entity was still registered, so parts
      // never built, or already removed, are skipped.
      if (runtime.removeEntity(part) != null)
        builder.destroy(part, graph, runtime);
    } catch (InstallException e) {
      failureReports = e.getFailureReports();
    } catch (Throwable e) {
      failureReports = new ArrayList<InstallFailureReport>();
      failureReports.add(new InstallFailureReport(part, "Unexpected exception from Builder::Destroy", e));
    }
    return failureReports;
  }
  
  private void localiseArtifacts(List<PartLoop> sortedGroups) throws InstallException {
    for(PartLoop g: sortedGroups){
      for (Part part : g.getParts()) {
        runtime.localiseArtifacts(part);
      }
    }    
  }
  
  private void releaseUnusedArtifacts(List<PartLoop> sortedGroups) throws InstallException{
    for(PartLoop g: sortedGroups){
      for (Part part : g.getParts()) {
        runtime.releaseUnusedArtifacts(part);
      }
    }    
  }

  private PartBuilder getBuilder(Part part) {
    // TODO use a builder Id so a unique rebuilding controller per artifact?
    Requirement req = part.getBuilderRequirement();
    // Resolves the builder requirement through the graph to the providing part and capability. The
    // providing part must already have an entity in the runtime, for example from buildPart in an
    // earlier group, or this throws.
    Pair<Part, Capability> cap = graph.navigate(Pair.pair(part, req));
    if (cap.getS().isNull())
      throw new IllegalStateException("Unknown capability for " + part.getQVName() + "->" + req);
    Entity entity = runtime.getEntityFor(cap.getF());
    if (entity == null)
      throw new IllegalStateException("Missing entity for " + cap.getF());
    // The capability's implementation in that entity is the builder; an implementation of another
    // type fails here with ClassCastException.
    return (PartBuilder) entity.get(cap.getS());
  }
}
