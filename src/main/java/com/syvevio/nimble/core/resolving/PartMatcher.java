/*
 * Tracks a part's requirements as a stack of matchers, pushing one per requirement in index order.
 * The resolver can step forward through the requirements and pop back to the previous one.
 */
package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice point state for a Part. Holds all possible matches for all
 * unique requirements contained within a part.
 */
public class PartMatcher implements ProposedPart {
	
	/**
	 * Holds the matchers for requirements 0 to position(); its size is how many requirements have
	 * been entered.
	 */
	private final List<RequirementMatcher> reqMatchers = new ArrayList<RequirementMatcher>();
	
	private ResolutionContext ctx;
	private Part part;
	private ProposedPart parent;
	
	public PartMatcher(Part part, ProposedPart parent, ResolutionContext ctx) {
		this.ctx=ctx;
		this.parent=parent;
		this.part=part;
	}

	@Override
	public Part getPart() {
		return part;
	}

	public boolean atStart() {
		if(position()==-1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public ProposedPart getParentProposal() {
		return parent;
	}

	private int position() {
		return reqMatchers.size() -1;
	}	
	
	/**
	 * False once the top matcher is for the last requirement; a part with no requirements has none
	 * from the start, because -1 equals 0 - 1.
	 */
	private boolean moreRequirements() {
		if (position() != (part.getRequirementCount()-1)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public RequirementMatcher nextMatcher() {
		if (!moreRequirements()) return null;
		
		// Example: with three requirements, successive calls build matchers for requirements 0, 1
		// and 2, and a fourth call returns null.
		Requirement req = part.getRequirement(position() + 1);
		RequirementMatcher reqResolver = new ConcreteRequirementResolver(req, null, this, ctx);
		reqMatchers.add(reqResolver);
		return reqResolver;
	}
	
	
	@Override
	public RequirementMatcher previousMatcher() {
		if (position() == -1) throw new RuntimeException("attempt to look at previous requirement before initialised");
		// Discards the current matcher, so the one below it, if any, becomes current again.
		reqMatchers.remove(position());
		
		if(reqMatchers.isEmpty()) {
			return null;
		}
		return reqMatchers.get(position());		
	}
	
	@Override
	public RequirementMatcher currentMatcher() {
		if (position() == -1) throw new RuntimeException("attempt to look at previous requirement before initialised");
		return reqMatchers.get(position());
	}
	
	/**
	 * Equality and hash use only the part, not the matcher stack or the parent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((part == null) ? 0 : part.hashCode());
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
		PartMatcher other = (PartMatcher) obj;
		if (part == null) {
			if (other.part != null)
				return false;
		} else if (!part.equals(other.part))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return part.toString();
	}
}
