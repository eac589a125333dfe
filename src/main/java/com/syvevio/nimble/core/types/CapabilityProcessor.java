/*
 * Callback that receives a requesting part and a providing capability and returns a boolean.
 */
package com.syvevio.nimble.core.types;

public interface CapabilityProcessor {
	
	boolean processCapability(Part requestor, Capability provider);

}
