package com.syvevio.nimble.core.types;

/**
 * A common super-interface for all the types that can appear in a {@link Repository}
 *
 */
public interface RepositoryEntry {


}
