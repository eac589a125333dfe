package com.syvevio.nimble.core.caching;

import com.syvevio.types.criteria.QVName;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public interface Cache extends MetaIndex {
  /**
   * Shared cache that never stores anything. cache and writeCache hand back the raw URI as a URL,
   * and lookups return null or empty.
   */
  static final WritableCache NO_OP_CACHE = new NoOpCache();

  boolean isCached(URI rawURI) throws Exception;

  /**
   * Download is an interior method as the download process is not important
   * only the fact the result may be used to load jars or bundles
   */
  URL cache(URI rawURI) throws Exception;

  /**
   * Return a URI for the given name and version
   */
  @Override
  String getURIByName(String name, String ver) throws Exception;

  static class NoOpCache implements WritableCache {

    @Override
    public URL cache(URI rawURI) throws IOException {
      // toURL throws IllegalArgumentException for a relative URI and MalformedURLException when no
      // protocol handler exists.
      return rawURI.toURL();
    }

    @Override
    public URL writeCache(URL source, URI rawURI) throws IOException {
      return rawURI.toURL();
    }

    @Override
    public String getURIByName(String name, String ver) {
      return null;
    }

    @Override
    public boolean isCached(URI uri) throws IOException {
      return false;
    }

    @Override
    public Map<QVName, URI> getKnownLocations() throws Exception {
      return Collections.emptyMap();
    }

    @Override
    public Set<String> getMetaIndexes() throws Exception {
      return Collections.emptySet();
    }
  }
}
