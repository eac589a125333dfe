package com.syvevio.nimble.core.resolving;

/**
 * Signifies that the Resolver should move on
 * to the next requirement that needs to be resolved.
 */
public class NextReqAction implements ResolutionAction {

	private ProposedPart solutionNode;
	
	/**
	 * Stores the given proposal as is. getSolutionNode returns that same reference.
	 */
	public NextReqAction(ProposedPart solutionNode) {
		this.solutionNode=solutionNode;
	}

	public ProposedPart getSolutionNode() {
		return solutionNode;
	}
}
