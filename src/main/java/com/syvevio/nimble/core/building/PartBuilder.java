package com.syvevio.nimble.core.building;

import com.syvevio.nimble.core.api.InstallException;
import com.syvevio.nimble.core.api.ModelRuntime;
import com.syvevio.nimble.core.graph.PartGraph;
import com.syvevio.nimble.core.types.Entity;
import com.syvevio.nimble.core.types.Part;

/**
 * Turns a Part into an Entity. BuildProcess finds the builder through the part's builder
 * requirement. Per group it calls the pre-cycle action, then preBuild for all parts, then build
 * for all parts, then the post-cycle action. destroy is called only for parts whose entity was
 * still registered in the runtime.
 */
public interface PartBuilder {
  // TODO how to hook for groups?
  
  /**
   * Action run once per part group before its parts are pre-built, or null.
   */
  public CycleScopedAction getPreCycleAction();

  /**
   * Action run once per part group after its parts are built, or null.
   */
  public CycleScopedAction getPostCycleAction();

  /**
   *  Sometimes an Entity is created but either runs or complain on setup up.
   *  These need to be created but allow another node in the graph to bing 
   *  to them, so is in preBuild in order for dependendcies to be calculated,
   *  but not used
   * @param part
   * @param graph 
   * @param runtime
   * @throws InstallException
   */
  public void preBuild(Part part, PartGraph graph, ModelRuntime runtime) throws InstallException;

  /**
   * 
   * @param part Part from a graph
   * <br>
   * Callack to see a the build state

   * @throws InstallException
   *           Throw an exception to trigger a rollback
   */
  public Entity build(Part part, PartGraph graph, ModelRuntime runtime) throws InstallException;

  /**
   * Callack to see a the destroy state
   * @param part
   * @param runtime
   * @throws InstallException
   *           Throw an exception to record the thrown failure
   */
  public void destroy(Part part, PartGraph graph, ModelRuntime runtime) throws InstallException;
  
  public void setGraph(PartGraph graph);

}
