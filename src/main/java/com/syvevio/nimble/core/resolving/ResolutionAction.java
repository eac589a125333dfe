/*
 * Empty marker interface that declares no methods for implementers to provide.
 */
package com.syvevio.nimble.core.resolving;

public interface ResolutionAction {
}
