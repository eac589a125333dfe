/*
 * Joins a part's requirement to the part and capability on the other end, held as two pairs.
 * Equality and hashing cover both whole pairs, parts included. Ordering puts links whose
 * capability reports isNull first, then compares capabilities, then requirements, and never looks
 * at the parts.
 */
package com.syvevio.nimble.core.graph;

import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.Pair;

public class Link implements Comparable<Link>{

	private final Pair<Part,Requirement> partReq;
	private final Pair<Part,Capability> partCap;
	
	public Link(Part rPart, Requirement requirement, Part cPart, Capability capability) {
		this(Pair.pair(rPart, requirement), Pair.pair(cPart, capability));
	}


	public Link(Pair<Part,Requirement> partReq, Pair<Part,Capability> partCap) {
		
		this.partReq = partReq;
		this.partCap = partCap;
	}
	
	public Pair<Part,Requirement> getRequirement() {
		return partReq;
	}

	public Pair<Part,Capability> getCapability() {
		return partCap;
	}

	/**
	 * Delegates to the capability's isNull; compareTo uses it to sort such links ahead of all
	 * others.
	 */
	public boolean isCapabilityNull() {
		return partCap.getS().isNull();
	}
	
	public String toString() {
		return partReq.getF()+"/"+partReq.getS()+" -> "+partCap.getF()+"/"+partCap.getS();
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((partCap == null) ? 0 : partCap.hashCode());
		result = prime * result
				+ ((partReq == null) ? 0 : partReq.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Link other = (Link) obj;
		if (partCap == null) {
			if (other.partCap != null)
				return false;
		} else if (!partCap.equals(other.partCap))
			return false;
		if (partReq == null) {
			if (other.partReq != null)
				return false;
		} else if (!partReq.equals(other.partReq))
			return false;
		return true;
	}


	@Override
	public int compareTo(Link that) {
		Capability thisCap = this.partCap.getS();
		Requirement thisReq = this.partReq.getS();
		Capability thatCap = that.partCap.getS();
		Requirement thatReq = that.partReq.getS();
		
		boolean thisCapNull = isCapabilityNull();
		boolean thatCapNull = that.isCapabilityNull();
		
		// When both capabilities report isNull, the capability compare is skipped, so link A (req
		// r1) against link B (req r2) gives r1.compareTo(r2).
		if (thisCapNull && !thatCapNull) return -1;
		if (!thisCapNull && thatCapNull) return 1;
		
		if (!thisCapNull && !thatCapNull) {
			int capCmp = thisCap.compareTo(thatCap);
			if (capCmp!=0) return capCmp;
		}
		
		return thisReq.compareTo(thatReq);
	}
	
}
