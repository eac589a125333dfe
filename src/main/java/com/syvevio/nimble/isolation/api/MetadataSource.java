/*
 * Interface for registering and unregistering MetadataTracker listeners.
 */
package com.syvevio.nimble.isolation.api;

public interface MetadataSource {

	void addMetadataTracker(MetadataTracker tracker);
	
	void removeMetadataTracker(MetadataTracker tracker);
}
