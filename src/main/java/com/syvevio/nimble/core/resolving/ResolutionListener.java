/*
 * Callbacks the resolver fires as it starts, accepts, rejects and blacklists parts, tries,
 * matches, rejects and removes capabilities, and starts, matches, removes, drops or fails
 * requirements. Each callback receives an event naming the element and its stage. Start calls are
 * followed by outcome calls for the same element, which lets an implementation track nesting.
 */
package com.syvevio.nimble.core.resolving;

public interface ResolutionListener {
	/**
	 * how we visualize the 
	 * 1. progression through the dependencies 
	 * 2. hits 
	 * 3. backtracks
	 * 4. blacklist
	 */

	public abstract void partStarted(PartEvent partEvent);

	public abstract void partAccepted(PartEvent partEvent);

	public abstract void partRejected(PartEvent partEvent);

	public abstract void partBlacklisted(PartEvent partEvent);

	public abstract void partOnBlacklistRejected(PartEvent partEvent);


	public abstract void capabilityStarted(CapabilityEvent capabilityEvent);

	public abstract void capabilityMatched(CapabilityEvent capabilityEvent);

	public abstract void capabilityRejected(CapabilityEvent capabilityEvent);

	public abstract void capabilityMatchRemoved(
			CapabilityEvent capabilityEvent);

	public abstract void requirementStarted(RequirementEvent requirementEvent);	

	public abstract void requirementMatched(RequirementEvent requirementEvent);

	public abstract void requirementMatchRemoved(
			RequirementEvent requirementEvent);

	public abstract void requirementDropped(RequirementEvent requirementEvent);

	public abstract void requirementUnmatched(
			RequirementEvent requirementEvent);

}
