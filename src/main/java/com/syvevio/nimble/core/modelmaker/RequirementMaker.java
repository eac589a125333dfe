package com.syvevio.nimble.core.modelmaker;

/**
 * A mixin giving objects the power to digest themselves as requirements.
 */
public interface RequirementMaker
{
  /**
   * Returns a builder. A Requirement comes from its digest().
   */
  RequirementHelper toRequirement();
}
