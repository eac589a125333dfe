package com.syvevio.nimble.core.api;

import com.syvevio.nimble.core.policy.NarrowingPolicyStore;
import com.syvevio.nimble.core.policy.OptionPolicyStore;

/**
 * Store for all Policies.
 *
 */
public interface PolicyStore extends ExtensionPolicyStore, OptionPolicyStore, NarrowingPolicyStore {
}
