/*
 * Narrows a requirement's version range according to stored policies.
 */
package com.syvevio.nimble.core.policy;

import com.syvevio.nimble.core.types.Requirement;

public interface NarrowingPolicyStore {
	public Requirement narrow(Requirement req);
}
