package com.syvevio.nimble.core.caching;

import com.syvevio.types.criteria.QVName;

import java.net.URI;
import java.util.Map;
import java.util.Set;

/**
 * Looks up artifact URIs by name and version.
 */
public interface MetaIndex {

  static final String META_INDEX_NAME = "nimble.meta.index";
  static final String INDEX_LOCATION  = "nimble.index.location";

  /**
   * Return a URI for the given name and version
   */
  String getURIByName(String name, String ver) throws Exception;

  /**
   * This is a full list of the locations for which this index can search
   * <br>
   * This does not include meta indexes, but only the known locations for these
   * indexes
   */
  Map<QVName, URI> getKnownLocations() throws Exception;

  /**
   * Names of the meta indexes this index draws on.
   */
  Set<String> getMetaIndexes() throws Exception;
}
