package com.syvevio.nimble.core.api;

import java.net.URI;
import java.util.Map;
import java.util.Set;

/**
 * Defines how a Nimble framework consumer should store and retrieve {@link Repository} instances
 */
public interface RepositoryStore {

	/**
	 * The sponsor is recorded with the repository, and Installer passes "installer" for its
	 * temporary one.
	 */
	void addRepository(Repository repository, Object sponsor);

	Repository getRepository(URI uri);
	
	boolean containsRepository(URI uri);

	/**
	 * Installer removes its temporary repository with this call, keyed on the base URI it added it
	 * under.
	 */
	Repository forceRemoveRepository(URI uri);

	Map<RepositoryView, Set<Object>> getRepositories();

	void unsponsor(Repository repository, Object owner);

	void unsponsor(URI uri, Object owner);

	Set<Object> getSponsors(URI uri);
}
