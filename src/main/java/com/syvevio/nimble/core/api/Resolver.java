/*
 * Turns a requirement and part attributes into a Resolution, or throws InstallException.
 */
package com.syvevio.nimble.core.api;

import com.syvevio.nimble.core.types.Requirement;

import java.util.Map;

public interface Resolver {

    Resolution tryResolve(Requirement req, Map<String, Object> partAttrs) throws InstallException;

}
