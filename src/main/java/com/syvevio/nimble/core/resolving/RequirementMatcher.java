package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.types.Requirement;

public interface RequirementMatcher {
    /**
     * Matcher with no requirement and no candidates. nextMatch returns null at once, so callers
     * treat it as already exhausted.
     */
    public static RequirementMatcher NULL_REQ_RESOLVER = new RequirementMatcher() {
        @Override
        public Requirement getRequirement() {
            return null;
        }

        @Override
        public Match nextMatch() {
            return null;
        }
    };

    public abstract Requirement getRequirement();

    /**
     * @return the next match for the current requirement, or null when there are no more
     */
    public abstract Match nextMatch();

}
