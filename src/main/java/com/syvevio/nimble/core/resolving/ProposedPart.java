package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.types.Part;

/**
 * A choice point state for a capability. Holds all possible
 * solutions for ALL unique requirements contained within a part.
 */
public interface ProposedPart {

	/**
	 * The part being proposed.
	 */
	public Part getPart();
	
	/**
	 * Parent proposal that pulled this part
	 * in to the walk for a solution.
	 */
	public ProposedPart getParentProposal();
	
	/**
	 * Walking new requirements.
	 */
	public RequirementMatcher nextMatcher();
	
	/**
	 * Jumping between requirements.
	 */
	public RequirementMatcher previousMatcher();

	/**
	 * The matcher for the requirement now being matched. PartMatcher throws if nextMatcher has not
	 * been called yet.
	 */
	public RequirementMatcher currentMatcher();	
	
	/**
	 * Redeclared so implementations define equality; PartMatcher compares only the part.
	 */
	public boolean equals(Object obj);

	public int hashCode();
	
}
