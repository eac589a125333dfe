/*
 * Pairs a proposed part with one capability it offers. getPart reads through the proposal, so a
 * proposal without a part, such as OptionalMatcher, gives null.
 */
package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Part;

/**
 * A match represents a  capability that can be
 * used to satisfy a requirement.
 */
public class Match {

	private ProposedPart solution;
	private Capability capability;
	
	public Match(ProposedPart solution, Capability capability) {
		this.solution=solution;
		this.capability=capability;
	}

	public ProposedPart getProposal() {
		return solution;
	}

	public Part getPart() {
		return solution.getPart();
	}

	public Capability getCapability() {
		return capability;
	}
	@Override
	public String toString() {
		return new StringBuilder().append(capability.toString()).append(", ").append(solution.toString()).toString();
	}
	
}
