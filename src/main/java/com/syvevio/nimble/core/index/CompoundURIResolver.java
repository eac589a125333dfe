/*
 * Resolves a URI by asking each added resolver in order and returning the first non-null URL, or
 * throwing UnresolvedURIException if none gives one.
 */
package com.syvevio.nimble.core.index;

import com.syvevio.nimble.isolation.api.URIResolver;
import com.syvevio.nimble.isolation.api.UnresolvedURIException;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CompoundURIResolver implements URIResolver {

	private List<URIResolver> resolvers = new ArrayList<>();

	public void addResolver(URIResolver resolver) {
		synchronized (resolvers) {
			resolvers.add(resolver);
		}
	}

	public void removeResolver(URIResolver resolver) {
		synchronized (resolvers) {
			resolvers.remove(resolver);
		}
	}

	@Override
	public URL resolve(URI uri) throws UnresolvedURIException {
		List<URIResolver> snapshot;
		// Iterating over a copy lets resolvers run without holding the lock and keeps concurrent
		// add or remove calls from disturbing the loop.
		synchronized (resolvers) {
			snapshot = new ArrayList<>(resolvers);
		}
		for (URIResolver resolver : snapshot) {
			// A resolver that throws stops the search, so later resolvers are not tried.
			URL url = resolver.resolve(uri);
			if (url != null) {
				return url;
			}
		}
		throw new UnresolvedURIException(uri.toString());
	}

}
