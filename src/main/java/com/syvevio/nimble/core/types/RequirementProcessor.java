/*
 * Callback that a part applies to each requirement in turn; returning false stops the iteration.
 */
package com.syvevio.nimble.core.types;

public interface RequirementProcessor {
    boolean processRequirement(Part part, Requirement req);
}
