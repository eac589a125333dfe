package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.types.criteria.Pair;

/**
 * A proposal that links back to a part already in the graph. It brings no requirements of its
 * own, so its parent and matcher methods answer as an OptionalMatcher's do; only getPart differs.
 */
public class LinkBackMatcher implements ProposedPart {

	private Pair<Part, Capability> candidate;
	private OptionalMatcher noRequirements;

	public LinkBackMatcher(Pair<Part, Capability> candidate, ProposedPart parent) {
		this.candidate=candidate;
		this.noRequirements=new OptionalMatcher(parent);
	}

	@Override
	public Part getPart() {
		return candidate.getF();
	}

	@Override
	public ProposedPart getParentProposal() {
		return noRequirements.getParentProposal();
	}

	@Override
	public RequirementMatcher nextMatcher() {
		return noRequirements.nextMatcher();
	}

	@Override
	public RequirementMatcher currentMatcher() {
		return noRequirements.currentMatcher();
	}

	@Override
	public RequirementMatcher previousMatcher() {
		return noRequirements.previousMatcher();
	}

	@Override
	public String toString() {
		return "link back to " + candidate.getF();
	}
}
