package com.syvevio.nimble.core.modelmaker;

import com.syvevio.nimble.core.types.Capability;

/**
 * A mixin giving objects the power to digest themselves as capabilities.
 */
public interface CapabilityMaker
{
  /**
   * Implementations expose both the editable helper and the finished Capability.
   */
  CapabilityHelper toCapabilityHelper();
  Capability toCapability();
}
