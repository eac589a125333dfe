/*
 * Records every part whose processing starts during a walk; getParts returns a sorted copy, so
 * callers can't change the recorded set.
 */
package com.syvevio.nimble.core.graph;

import com.syvevio.nimble.core.types.Part;

import java.util.Set;
import java.util.TreeSet;

public class GraphClosingWalker implements GraphWalker {

	private Set<Part> parts = new TreeSet<Part>();

	public void reachedProcessedPart(Part part) {
	}

	public void startProcessingPart(Part part) {
		parts.add(part);
	}

	public void finishProcessingPart(Part part) {

	}

	public void setGraph(PartGraph partGraph) {

	}

	public Set<Part> getParts() {
		return new TreeSet<Part>(parts);
	}

	public void finishedWalk() {

	}

}
