/*
 * Resolves URIs to locally cached URLs through two OSGi-tracked cache services, and answers name
 * lookups through a tracked editable meta index service. System properties pick each provider by
 * name, and the constructor turns them into LDAP filters for ServiceTrackers. Each operation asks
 * its tracker for the current service at call time and falls back to a no-op cache or the simple
 * meta index when nothing is registered. Caching checks the primary first, then the secondary, and
 * copies secondary hits into the primary. Name lookups try the primary, then the meta index, and
 * close() closes the trackers the constructor opened.
 */
package com.syvevio.nimble.core.caching;

import com.syvevio.types.criteria.FormatException;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.VersionRange;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.util.tracker.ServiceTracker;

public class TwoTierCache implements Cache, EditableMetaIndex {
	
	private static final String PRIMARY_CACHE_PROPERTY = "nimble.cache.primary";
	private static final String SECONDARY_CACHE_PROPERTY = "nimble.cache.secondary";
	private static final String EDITABLE_META_INDEX_PROPERTY = "nimble.meta.index";
	
	static {
		// Each default applies only when the property is unset, so a value given on the JVM
		// command line wins. The value is set JVM-wide and read back later by the tracker
		// factories.
		if(System.getProperty(PRIMARY_CACHE_PROPERTY)==null) System.setProperty(PRIMARY_CACHE_PROPERTY,"posh");
		if(System.getProperty(SECONDARY_CACHE_PROPERTY)==null) System.setProperty(SECONDARY_CACHE_PROPERTY,"cds");
		if(System.getProperty(EDITABLE_META_INDEX_PROPERTY)==null) System.setProperty(EDITABLE_META_INDEX_PROPERTY,"cds");
	}
	
	private ServiceTracker primaryTracker;
	private ServiceTracker secondaryTracker;
	private ServiceTracker emiTracker;
	
	public TwoTierCache(BundleContext ctx) {
		try {
			primaryTracker = makeTracker(ctx,PRIMARY_CACHE_PROPERTY);
			secondaryTracker = makeTracker(ctx,SECONDARY_CACHE_PROPERTY);
			emiTracker = makeEditableMetaIndexTracker(ctx,EDITABLE_META_INDEX_PROPERTY,EditableMetaIndex.class.getCanonicalName());
			// open(true) tracks every matching service regardless of class-space compatibility;
			// the secondary's plain open() tracks only services whose classes this bundle can see.
			if(primaryTracker!=null) primaryTracker.open(true);			
			if(secondaryTracker!=null) secondaryTracker.open();
			if(emiTracker!=null) emiTracker.open(true);
		} catch (InvalidSyntaxException e) {
			// won't happen
			throw new RuntimeException("unexpected invalid syntax exception", e);
		}
	}

	private ServiceTracker makeTracker(BundleContext ctx, String cacheKey)
			throws InvalidSyntaxException {
		String cacheName = System.getProperty(cacheKey);
		if(cacheName==null) return null;
		// With the default property the filter is (url.cache.provider=posh), so any service
		// registered with that property matches whatever its type, since no objectClass is in the
		// filter.
		String filterStr = new StringBuilder()
		.append("(url.cache.provider=").append(cacheName).append(")")
		.toString();
		Filter filter = ctx.createFilter(filterStr);
		return new ServiceTracker(ctx, filter, null);
	}
	
	private ServiceTracker makeEditableMetaIndexTracker(BundleContext ctx, String indexKey, String type)
			throws InvalidSyntaxException {
		String indexName = System.getProperty(indexKey);
		if(indexName==null) return null;
		String filterStr = new StringBuilder()
		.append("(meta.index.provider=").append(indexName).append(")")
		.toString();
		Filter filter = ctx.createFilter(filterStr);
		return new ServiceTracker(ctx, filter, null);
	}
	
	public void close() {
		if(primaryTracker!=null) primaryTracker.close();		
		if(secondaryTracker!=null) secondaryTracker.close();
		if(emiTracker!=null) emiTracker.close();
	}

	@Override
	public URL cache(URI rawURI) throws Exception {
		// A URI that cannot become a URL returns null without touching either cache.
		if(!validURL(rawURI)) return null;
		URL cache1URL;
		// check cache1, if we can find it there use it
		if(primary().isCached(rawURI)) 
			cache1URL = primary().cache(rawURI);
		else {
			log("not in cache1: "+rawURI);
			// otherwise, check for it in cache2
			URL cache2URL = secondary().cache(rawURI);
			log("cache2 URL: "+cache2URL);
			if(cache2URL!=null) {
				// found in cache2, use cache2 URL to copy into cache1
				cache1URL = primary().writeCache(cache2URL, rawURI);
				return cache1URL;
			}
			// not in cache2, download into cache1
			cache1URL = primary().cache(rawURI);
			log("cache1 URL: "+cache1URL);
		}
		return cache1URL;
	}
	
	private boolean validURL(URI rawURI) {
		try {
			rawURI.toURL();
			return true;
		} catch (MalformedURLException e) {
			// not a valid url, does not attempt
			return false;
		}
	}

	/**
	 * Skips the primary entirely and returns whatever the secondary yields, possibly null.
	 */
	public URL cacheInSecondary(URI rawURI) throws Exception {
		URL cache2URL = secondary().cache(rawURI);
		log("cache2 URL: "+cache2URL);
		return cache2URL;
	}

	private void log(String message) {
	}
	
	/**
	 * A new PoshCache wrapper is built around the tracked service on every call; with no tracker
	 * or no registered service, NO_OP_CACHE stands in, so callers never get null.
	 */
	private WritableCache primary() {
		if(primaryTracker==null) return NO_OP_CACHE;
		Object service = primaryTracker.getService();
		if(service==null) return Cache.NO_OP_CACHE;
		return new PoshCache(service);
	}

	/**
	 * Unlike primary(), the tracked service is cast straight to Cache.
	 */
	private Cache secondary() {
		if(secondaryTracker==null) return NO_OP_CACHE;
		Object service = secondaryTracker.getService();
		log("secondary = "+service);
		if(service==null) return Cache.NO_OP_CACHE;
		return (Cache) service;
	}
	
	private EditableMetaIndex metaIndex() {
		if(emiTracker==null) return EditableMetaIndex.SIMPLE_META_INDEX;
		Object service = emiTracker.getService();
		log("emi = "+service);
		if(service==null) return EditableMetaIndex.SIMPLE_META_INDEX;
		return (EditableMetaIndex) service;
	}
	
	/**
	 * Accepts "group/name:version", "name:version" or "name"; for "a/b:1.2" the name is "b" and
	 * the version "1.2", and "b" alone gets version "0". Only exactly two colon-separated parts
	 * set the version. A name with two or more slashes, a version VersionRange cannot parse, or a
	 * FileNotFoundException from the lookup yields null.
	 */
	public URI getURIByName(String uri) throws Exception {
		String[] nameAndVersion = uri.split(":");
		String qualifiedName = nameAndVersion[0];
		String[] nameParts = qualifiedName.split("/");
		String name;
		if(nameParts.length==1) 
			name = nameParts[0];
		else if(nameParts.length==2) 
			name = nameParts[1];
		else return null;
		
		String version = "0";
		if(nameAndVersion.length==2) version = nameAndVersion[1];
		
		try {
			VersionRange.parseVersionRange(version);
		} catch (FormatException x) {
			return null;
		}
		
		try {
			String uriStr = getURIByName(name, version);
			return uriStr==null?null:URI.create(uriStr);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public String getURIByName(String name, String ver) throws Exception {
		String uriStr;
		try {
			uriStr = primary().getURIByName(name,ver);
		} catch (IOException x) {
			uriStr = null;
		}
		if(uriStr==null) {
			uriStr = metaIndex().getURIByName(name,ver);
		}
		return uriStr;
	}
	
	@Override
	public Map<QVName, URI> getKnownLocations() throws Exception {
		// Meta-index entries go in first and primary entries second, so for a QVName in both, the
		// primary's URI wins; the TreeMap orders results by QVName.
		Map<QVName, URI> known = new TreeMap<QVName, URI>();
		known.putAll(metaIndex().getKnownLocations());
		known.putAll(primary().getKnownLocations());
		return known;
	}


	/**
	 * Writes straight into the primary, bypassing the secondary and the lookup order of
	 * cache(URI).
	 */
	public URL cache(URL source, URI rawURI) throws Exception {
		return primary().writeCache(source, rawURI);
	}

	@Override
	public boolean isCached(URI uri) throws Exception {
		// True if either tier holds the URI; the primary is queried only when the secondary says
		// no.
		if(!secondary().isCached(uri) && !primary().isCached(uri))
			return false;
		return true;
	}

	@Override
	public void addMetaIndex(String name, Map<QVName, URI> entries) throws Exception {
		// All index edits go to the current meta index service or, with none tracked, to the
		// simple fallback.
		metaIndex().addMetaIndex(name,entries);
	}

	@Override
	public void addSingleEntry(QVName name, URI uri) throws Exception {
		metaIndex().addSingleEntry(name,uri);
	}

	@Override
	public boolean removeMetaIndex(String name) throws Exception {
		return metaIndex().removeMetaIndex(name);
	}

	@Override
	public boolean removeSingleEntry(QVName name) throws Exception {
		return metaIndex().removeSingleEntry(name);
	}

	@Override
	public Set<String> getMetaIndexes() throws Exception {
		// The result includes the literal "posh" besides the meta index's own names.
		Set<String> meta = metaIndex().getMetaIndexes();
		meta.add("posh");
		return meta;
	}

}
