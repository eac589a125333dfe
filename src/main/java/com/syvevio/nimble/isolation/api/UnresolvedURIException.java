/*
 * Checked exception that URIResolver.resolve throws when a URI cannot be mapped to a URL. Its four
 * constructors pass straight to Exception's.
 */
package com.syvevio.nimble.isolation.api;

public class UnresolvedURIException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnresolvedURIException() {
		super();
	}

	public UnresolvedURIException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnresolvedURIException(String message) {
		super(message);
	}

	public UnresolvedURIException(Throwable cause) {
		super(cause);
	}
}
