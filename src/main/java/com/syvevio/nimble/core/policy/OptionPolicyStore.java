package com.syvevio.nimble.core.policy;

import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.Pair;

/**
 * Intended to contain a list of {@link OptionPolicy}s.
 * 
 */
public interface OptionPolicyStore {

	/**
	 * Get the {@link OptionPolicy} for an optional {@link Requirement} found in a given {@link Part}
	 * @param pr
	 * @return
	 */
	public OptionPolicy getOptionPolicy(Pair<Part, Requirement> pr);
	
}
