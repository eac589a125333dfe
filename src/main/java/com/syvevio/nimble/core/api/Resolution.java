/*
 * Carries the outcome of one resolution: a working part graph and its parts grouped into loops in
 * sorted order. The installer builds from both, copies the graph's links into its parent graph,
 * then sponsors the initial part there.
 */
package com.syvevio.nimble.core.api;

import com.syvevio.nimble.core.graph.PartGraph;
import com.syvevio.nimble.core.resolving.PartLoop;
import com.syvevio.nimble.core.types.Part;

import java.util.List;

public class Resolution {

    private final PartGraph partGraph;
    private final List<PartLoop> sortedParts;
    /**
     * Null until setInitialPart is called.
     */
    private Part initialPart;


    public Resolution(PartGraph partGraph, List<PartLoop> sortedParts) {
        this.partGraph = partGraph;
        this.sortedParts = sortedParts;
    }

    /**
     * @return the partGraph
     */
    public PartGraph getPartGraph() {
        return partGraph;
    }

    /**
     * @return the sortedParts
     */
    public List<PartLoop> getSortedParts() {
        return sortedParts;
    }
    
	public Part getInitialPart() {
		return initialPart;
	}
	
	public void setInitialPart(Part part) {
		this.initialPart = part;
	}

}
