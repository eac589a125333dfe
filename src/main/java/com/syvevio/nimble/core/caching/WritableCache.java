/*
 * A Cache that can also store content read from a source URL under a raw URI.
 */
package com.syvevio.nimble.core.caching;

import java.io.IOException;
import java.net.URI;
import java.net.URL;

public interface WritableCache extends Cache {
	
	URL writeCache(URL source, URI rawURI) throws IOException;
}
