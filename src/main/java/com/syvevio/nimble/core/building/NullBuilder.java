/*
 * A placeholder builder whose entity maps each capability visited on the part to a fresh Object,
 * with no pre-build, teardown or cycle actions.
 */
package com.syvevio.nimble.core.building;

import com.syvevio.nimble.core.api.InstallException;
import com.syvevio.nimble.core.api.ModelRuntime;
import com.syvevio.nimble.core.graph.PartGraph;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.CapabilityProcessor;
import com.syvevio.nimble.core.types.Entity;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.SimpleEntity;

import java.util.HashMap;
import java.util.Map;

public class NullBuilder implements PartBuilder {
  
  @Override
  public Entity build(Part part, PartGraph graph, ModelRuntime runtime) throws InstallException {
    // The map is filled by the callback below, so it is final in order to be captured by the
    // anonymous class.
    final Map<Capability, Object> capToImpl = new HashMap<Capability, Object>();
    CapabilityProcessor cp = new CapabilityProcessor(){
      @Override
      public boolean processCapability(Part part, Capability cap) {
        // Each capability gets its own new Object, so no two capabilities share an implementation.
        capToImpl.put(cap, new Object());
        return true;
      }};
      
      part.iterate(cp);
      
    return new SimpleEntity(part, capToImpl);
  }
  
  @Override
  public void destroy(Part part, PartGraph graph, ModelRuntime runtime) throws InstallException {
    // doco: nothing is left over after we're run
  }

  @Override
  public void preBuild(Part part, PartGraph graph, ModelRuntime runtime) throws InstallException {
    // doco: nothing to do up front
  }

  @Override
  public void setGraph(PartGraph graph) {
    
  }

  @Override
  public CycleScopedAction getPreCycleAction() {
    // Returning null means BuildProcess adds nothing to its action set for this part.
    return null;
  }

  @Override
  public CycleScopedAction getPostCycleAction() {
    return null;
  }
}
