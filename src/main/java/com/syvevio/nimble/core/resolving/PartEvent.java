/*
 * Resolution event that records the part a stage applies to, at a depth and optionally with a
 * comment; toString prints the indent, "PART:", the stage, the part's short form and the comment.
 */
package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.types.Part;

class PartEvent extends ResolutionEvent {

	private Part part;
	
	public PartEvent(Part part, ResolutionStage stage, int depth) {
		super(stage,depth);
		this.part=part;
	}

	public PartEvent(Part part, ResolutionStage stage, String comment, int depth) {
		super(stage,depth, comment);
		this.part=part;
	}
	
	public Part getPart() {
		return part;
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append(indent()).append("PART: ").append(getStage())
		.append(" ").append(part.toShortString())
		.append(" : ").append(getComment()).toString(); 
	}
}
