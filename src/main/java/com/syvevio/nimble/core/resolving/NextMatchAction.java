/*
 * Resolution action that carries only the proposed part it was built with.
 */
package com.syvevio.nimble.core.resolving;

public class NextMatchAction implements ResolutionAction {


	private ProposedPart solutionNode;
	
	public NextMatchAction(ProposedPart solutionNode) {
		this.solutionNode=solutionNode;
	}

	public ProposedPart getSolutionNode() {
		return solutionNode;
	}
}
