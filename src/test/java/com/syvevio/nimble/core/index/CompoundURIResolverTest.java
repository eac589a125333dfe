/*
 * Checks CompoundURIResolver. With no resolvers added, every URI fails with
 * UnresolvedURIException. Resolvers are asked in turn, and a null answer passes the URI on to the
 * next one. LiteralURIResolver turns an absolute file URI into its URL.
 */
package com.syvevio.nimble.core.index;

import com.syvevio.nimble.core.resolving.LiteralURIResolver;
import com.syvevio.nimble.isolation.api.UnresolvedURIException;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.URL;

import static org.junit.jupiter.api.Assertions.*;

class CompoundURIResolverTest {

	@Test
	void literalResolverGivesUrlOrFails() throws Exception {
		CompoundURIResolver resolver = new CompoundURIResolver();
		URI file = URI.create("file:/tmp/a.jar");
		assertThrows(UnresolvedURIException.class, () -> resolver.resolve(file));

		resolver.addResolver(uri -> null);
		resolver.addResolver(new LiteralURIResolver());
		assertEquals(new URL("file:/tmp/a.jar"), resolver.resolve(file));
		// When no resolver answers, the exception message is the URI text. A relative URI fails in
		// the same way.
		UnresolvedURIException e = assertThrows(UnresolvedURIException.class, () -> resolver.resolve(URI.create("urn:x")));
		assertEquals("urn:x", e.getMessage());
		assertThrows(UnresolvedURIException.class, () -> resolver.resolve(URI.create("relative/a.jar")));
	}
}
