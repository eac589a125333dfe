/*
 * Carries the requirement of a resolution event so listeners can read it back, and renders the
 * event as one indented line with stage, qualified name and LDAP filter.
 */
package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.types.Requirement;

class RequirementEvent extends ResolutionEvent {
    private final Requirement requirement;

    public RequirementEvent(Requirement requirement, ResolutionStage stage, int depth, String comment) {
        super(stage, depth, comment);
        this.requirement = requirement;
}
    public RequirementEvent(Requirement requirement, ResolutionStage stage, int depth) {
        this(requirement, stage, depth, "");
    }

    public Requirement getRequirement() {
        return this.requirement;
    }

    @Override
    public String toString() {
        // The indent comes from the event's depth, which a listener may reset after construction.
        return indent() + "REQUIREMENT: " + getStage() + " " + requirement.getQName() + " " + requirement.getFilter().getLdap();
    }

}
