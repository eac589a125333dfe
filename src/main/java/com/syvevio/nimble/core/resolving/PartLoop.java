/*
 * Interface with a single method returning a list of parts.
 */
package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.types.Part;

import java.util.List;

public interface PartLoop {

	List<Part> getParts();
	
}
