/*
 * A resolution action that records whether resolution succeeded.
 */
package com.syvevio.nimble.core.resolving;

public class Finished implements ResolutionAction {

	private boolean success;

	public Finished(boolean success) {
		this.success = success;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
}
