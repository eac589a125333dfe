/*
 * Resolves a URI by converting it directly to a URL. A URI that is not absolute, or that has no
 * URL handler, yields null instead of an exception.
 */
package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.isolation.api.URIResolver;
import com.syvevio.nimble.isolation.api.UnresolvedURIException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class LiteralURIResolver implements URIResolver {

	@Override
	public URL resolve(URI uri) throws UnresolvedURIException {
		try {
			return uri.toURL();
		} catch (MalformedURLException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
