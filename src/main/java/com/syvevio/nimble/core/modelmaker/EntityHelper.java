/*
 * Pairs one Part with a map from each Capability to the object that implements it, and hands both
 * to a SimpleEntity. Giving cap the same Capability twice keeps only the latest implementation.
 */
package com.syvevio.nimble.core.modelmaker;

import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Entity;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.SimpleEntity;

import java.util.HashMap;
import java.util.Map;

public class EntityHelper
{
  private Map<Capability, Object> capabilityToImplementation = new HashMap<Capability, Object>();
  private Part part;

  public EntityHelper(Part part)
  {
    this.part = part;
  }

  public EntityHelper cap(Capability cap, Object impl)
  {
    this.capabilityToImplementation.put(cap, impl);
    return this;
  }

  public Entity toEntity()
  {
    return new SimpleEntity(this.part, this.capabilityToImplementation);
  }

  protected Part getPart()
  {
    return this.part;
  }
}
