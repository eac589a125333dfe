package com.syvevio.nimble.core.index;

import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.Pair;

import java.util.List;
import java.util.Map;

/**
 * Provides access to part and capability information
 * held in a repository.
 *
 */
public interface PartIndex {

	/**
	 * Finds all matching parts within the sources.
	 * This method steps through all possible parts that satisfy the requirement. 
	 *
	 * Note: the same part may be found multiple times.
	 * 
	 * @param req logical description of that which is required
	 * @return pairs of part with matched capability
	 */
	List<Pair<Part, Capability>> findMatchingCapabilities(Requirement req, Map<String, Object> extraAttrs);

}
