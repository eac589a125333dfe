/*
 * Callbacks for a graph walk: setGraph first, then per-part start, finish and revisit events, and
 * finishedWalk.
 */
package com.syvevio.nimble.core.graph;

import com.syvevio.nimble.core.types.Part;

public interface GraphWalker {
	
	void setGraph(PartGraph partGraph);
	
	void reachedProcessedPart(Part part);
	
	void startProcessingPart(Part part);
	
	void finishProcessingPart(Part part);
	
	void finishedWalk();

}
