/*
 * Decides whether a candidate proposal may sit under its parent proposal.
 */
package com.syvevio.nimble.core.resolving;

public interface ResolutionConstraint {

    public abstract boolean check(ProposedPart parentMatcherParts,
            ProposedPart matcherParts);

}
