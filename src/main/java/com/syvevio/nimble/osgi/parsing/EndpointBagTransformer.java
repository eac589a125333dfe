package com.syvevio.nimble.osgi.parsing;

import com.syvevio.nimble.core.modelmaker.EndpointBag;
import com.syvevio.nimble.core.types.RepositoryEntry;

import java.util.Map;
import java.util.Set;

/**
 * The concept of Transformers is to allow the modification of EndpointBags
 * in the middle of processing.
 *
 */
public interface EndpointBagTransformer {

	/**
	 * the main operation of a transformer: add, modify or subtract entries from
	 * the endpoint bags as appropriate
	 * @param bag the bag to transform
	 */
	void transform(EndpointBag<?> bag);

	/**
	 * some transformations rely on additional information, which is supplied
	 * through extra repository entries
	 * @param resolveContext the context of the resolve
	 * @return the extra repository entries
	 */
	Set<RepositoryEntry> getExtraEntries(Map<String, Object> resolveContext);
}
