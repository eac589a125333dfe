/*
 * Maps a URI to a URL, or throws UnresolvedURIException on failure.
 */
package com.syvevio.nimble.isolation.api;

import java.net.URI;
import java.net.URL;

public interface URIResolver {

	URL resolve(URI uri) throws UnresolvedURIException;
}
