package com.syvevio.nimble.core.policy;

/**
 * Each {@link Part} may have sections with different characteristics. A {@link Requirement}
 * may then be optional in one section but required in a second. We need to be able to express
 * policy in this regard.
 * 
 */
public enum OptionPolicy {
	
	/**
	 *
	 * The {@link Requirement} is not optional. It must be searched for and fulfilled.
	 * 
	 */
	MUST(), 
	
	/**
	 *
	 * The {@link Requirement} is optional. But if it can be fulfilled it should be.
	 * It must not be an issue if it cannot be fulfilled. However, it may affect
	 * resolution choices later on.
	 * 
	 */
	TRY(), 
	
	/**
	 *
	 * The {@link Requirement} is optional. However this resolution will not try to fulfill it.
	 * It may be that this {@link Requirement} will be fulfilled because a second {@link Part}
	 * requires a resource provided by the first.
	 * 
	 */
	ALLOW();
	
	/**
	 * Used when no store rule matches, or when a requirement has no owning part.
	 */
	public static final OptionPolicy DEFAULT = TRY;
	
	private OptionPolicy() {
	
	}	
	
	/**
	 * MUST and TRY search for a provider, while ALLOW does not.
	 */
	public boolean shouldTry() {
		return this == MUST || this == TRY;
	}
	
	/**
	 * Only MUST makes a requirement mandatory.
	 */
	public boolean isOptional() {
		return this == TRY || this == ALLOW;
	}

}
