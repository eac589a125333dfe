/*
 * Keeps name-and-version to URI mappings in memory, both as whole named indexes and as single
 * entries, and answers lookups by merging them.
 */
package com.syvevio.nimble.core.caching;

import com.syvevio.types.criteria.FormatException;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public interface EditableMetaIndex extends MetaIndex {

  static final EditableMetaIndex SIMPLE_META_INDEX = new LocalMetaIndex();

  /**
   * Add a meta index to the uri map.
   * 
   * @param name
   * @param entries
   * @throws Exception
   */
  void addMetaIndex(String name, Map<QVName, URI> entries) throws Exception;

  void addSingleEntry(QVName qvName, URI uri) throws Exception;

  boolean removeMetaIndex(String name) throws Exception;

  boolean removeSingleEntry(QVName qvName) throws Exception;

  static class LocalMetaIndex implements EditableMetaIndex {
    /**
     * Named indexes, each stored as the map passed to addMetaIndex; adding under an existing name
     * replaces the earlier index.
     */
    private Map<String, Map<QVName, URI>> nameToMeta = new TreeMap<>();
    /**
     * Single entries: on a shared QVName these win over every named index because they are merged
     * last.
     */
    private Map<QVName, URI> qvToURI = new TreeMap<>();

    @Override
    public void addMetaIndex(String name, Map<QVName, URI> entries) {
      nameToMeta.put(name, entries);
    }

    @Override
    public void addSingleEntry(QVName qvName, URI uri) {
      qvToURI.put(qvName, uri);
    }

    @Override
    public boolean removeMetaIndex(String name) {
      if (nameToMeta.remove(name) != null)
        return true;
      return false;
    }

    @Override
    public boolean removeSingleEntry(QVName qvName) {
      if (qvToURI.remove(qvName) != null)
        return true;
      return false;
    }

    @Override
    public String getURIByName(String name, String ver) throws Exception {
      QRName qr = qr(name, ver);
      Map<QVName, URI> locations = new TreeMap<>();
      // Indexes are merged in name order, so for a QVName present in several of them, the index
      // whose name sorts last wins.
      for (Map.Entry<String, Map<QVName, URI>> entry : nameToMeta.entrySet()) {
        locations.putAll(entry.getValue());
      }
      locations.putAll(qvToURI);

      // search from the highest name/version downwards
      List<QVName> locNames = new ArrayList<>(locations.keySet());
      Collections.reverse(locNames);
      for (QVName locName : locNames) {
        if (qr.matches(locName))
          return locations.get(locName).toString();
      }
      return null;
    }

    private QRName qr(String name, String ver) throws FormatException {
      // Name and version are joined with ':' before parsing, so a malformed pair throws
      // FormatException.
      return QRName.parse(name + ":" + ver);
    }

    @Override
    public Map<QVName, URI> getKnownLocations() throws Exception {
      Map<QVName, URI> known = new TreeMap<QVName, URI>();
      for (Map.Entry<String, Map<QVName, URI>> entry : nameToMeta.entrySet()) {
        known.putAll(entry.getValue());
      }
      known.putAll(qvToURI);
      return known;
    }

    @Override
    public Set<String> getMetaIndexes() {
      // Returns a copy, so callers cannot change the registered names through it.
      return new TreeSet<>(nameToMeta.keySet());
    }
  }
}
