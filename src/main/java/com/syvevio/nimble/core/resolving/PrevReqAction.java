/*
 * Resolution action holding only the proposed part given at construction.
 */
package com.syvevio.nimble.core.resolving;

public class PrevReqAction implements ResolutionAction {

	private ProposedPart solutionNode;
	
	public PrevReqAction(ProposedPart solutionNode) {
		this.solutionNode=solutionNode;
	}

	public ProposedPart getSolutionNode() {
		return solutionNode;
	}
}
