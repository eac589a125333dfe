/*
 * Proposal that keeps only its parent. It has no part, returns null from nextMatcher and
 * previousMatcher, reports NULL_REQ_RESOLVER as its current matcher and prints as
 * nothing(optional).
 */
package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.types.Part;

public class OptionalMatcher implements ProposedPart {

	private ProposedPart parent;
	
	public OptionalMatcher(ProposedPart parent) {
		this.parent=parent;
	}
	
	@Override
	public ProposedPart getParentProposal() {
		return parent;
	}

	@Override
	public Part getPart() {
		return null;
	}

	@Override
	public RequirementMatcher nextMatcher() {
		return null;
	}

	@Override
	public RequirementMatcher currentMatcher() {
		return RequirementMatcher.NULL_REQ_RESOLVER;
	}

	@Override
	public RequirementMatcher previousMatcher() {
		return null;
	}
	
	@Override
	public String toString() {
		return "nothing(optional)";
	}
}
