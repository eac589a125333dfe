package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.api.Resolution;
import com.syvevio.nimble.core.graph.GraphWalkingHarness;
import com.syvevio.nimble.core.graph.PartGraph;
import com.syvevio.nimble.core.types.Part;

import java.util.List;

/**
 * Walks the part graph from a part and builds a resolution with the parts in install order.
 */
public class ResolutionSorter {
	
	private final Part part;
	private final ResolutionContext ctx;
	
	public ResolutionSorter(Part part, ResolutionContext ctx) {
		this.part = part;
		this.ctx = ctx;
	}

	public Resolution sort() {
		final PartGraph graph = this.ctx.getGraph();
		final InstallSortingWalker walker = new InstallSortingWalker();
		// The walker only gathers parts during walk(). walker.sort() must run afterwards, and it
		// orders what was gathered into PartLoop groups for the resolution.
		final GraphWalkingHarness harness = new GraphWalkingHarness(walker, part, graph, false, true);
		harness.walk();
		final List<PartLoop> sortedParts = walker.sort();
		return new Resolution(graph, sortedParts);
	}

	
	
}
