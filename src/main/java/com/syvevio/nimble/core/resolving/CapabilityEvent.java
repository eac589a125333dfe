/*
 * A resolution event that records a capability and the part providing it, at a stage and depth.
 * Its text shows the indented stage, the capability and its attributes.
 */
package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Part;

class CapabilityEvent extends ResolutionEvent {

	private Capability cap;
	private Part part;

	public CapabilityEvent(Part part, Capability cap, ResolutionStage stage, int depth) {
		super(stage, depth);
		this.cap = cap;
		this.part = part;
	}

	public Capability getCapability() {
		return cap;
	}

	public Part getPart() {
		return part;
	}

	@Override
	public String toString() {
		return indent() + "CAPABILITY: " + getStage() + " " + cap + " " + cap.getAttributes().getAttrs();
	}

}
