/*
 * Drives a depth-first walk over a PartGraph from one starting part and reports each step to a
 * GraphWalker. Forwards, it follows each requirement to the part whose capability satisfies it;
 * backwards, it follows each capability to the parts requiring it. A visited set keeps each part
 * from being entered twice, and parts also found in the parent graph are skipped unless walkParent
 * is set.
 */
package com.syvevio.nimble.core.graph;

import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.CapabilityProcessor;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.nimble.core.types.RequirementProcessor;
import com.syvevio.types.criteria.Pair;

import java.util.Set;
import java.util.TreeSet;

public class GraphWalkingHarness {

	private final GraphWalker walker;
	private final Part startingPart;
	private final PartGraph partGraph;
	private final boolean walkParent;
	private Set<Part> vistedParts = new TreeSet<Part>();
	private boolean forwards;

	public GraphWalkingHarness(GraphWalker walker, Part startingPart,
			PartGraph partGraph, boolean walkParent, boolean forwards) {
		this.walker = walker;
		this.startingPart = startingPart;
		this.partGraph = partGraph;
		this.walkParent = walkParent;
		this.forwards = forwards;
	}

	public void walk() {
		// The walker receives the graph before any part callback.
		walker.setGraph(partGraph);
		walkFromPart(startingPart,0);
	}
	
	
	private boolean shouldEnter(Part part) {
		boolean visited = vistedParts.contains(part);
		boolean inParent = partGraph.getParent().containsPart(part);
		
		if (!visited && (!inParent || walkParent)) {
			return true;
		} else return false;

	}

	private void walkFromPart(Part part, final int depth) {
		boolean visited = vistedParts.contains(part);	

		if (visited) {
			walker.reachedProcessedPart(part);
		} else if (shouldEnter(part)) {
			try {
				walker.startProcessingPart(part);
				// The part is marked visited before its neighbours are walked, so a cycle leading
				// back to it reports reachedProcessedPart instead of recursing forever.
				vistedParts.add(part);
				if (forwards)
					navigateForwards(part, depth);
				else
					navigateBackwards(part, depth);
			} finally {
				// Runs even if navigation throws, so every startProcessingPart is paired with a
				// finishProcessingPart.
				walker.finishProcessingPart(part);
			}
		}
	}

	private void navigateForwards(final Part part, final int depth) {
		RequirementProcessor rp = new RequirementProcessor() {

			public boolean processRequirement(Part part, Requirement req) {
				Pair<Part,Capability> cap = partGraph
						.navigate(Pair.pair(part, req));

				try {
				// A requirement whose capability reports isNull is not followed.
				if (!cap.getS().isNull()) {

					walkFromPart(cap.getF(), depth+1);

				}
				return true;
				} catch (NullPointerException e) {
					System.err.println("Part = "+cap.getF());
					System.err.println("Cap = "+cap.getS());
					throw e;
				}
			}

		};

		part.iterate(rp);
	}

	private void navigateBackwards(final Part part, final int depth) {
		CapabilityProcessor cp = new CapabilityProcessor() {

			public boolean processCapability(Part part, Capability cap) {

				for (Pair<Part, Requirement> req : partGraph.reverseNavigate(Pair
						.pair(part, cap))) {
					// Every part with a requirement linked to this capability is walked, one level
					// deeper.
					walkFromPart(req.getF(), depth+1);
				}

				return true;
			}

		};
		part.iterate(cp);
	}

}
