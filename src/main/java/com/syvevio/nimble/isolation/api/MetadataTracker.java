/*
 * Callback interface through which a MetadataSource reports metadata to a MetadataTracker. Each
 * kind of item has a paired add and remove: raw string maps, rules carried as a Part, and
 * Extension objects. The string constants are fixed names for metadata types, so sources and
 * trackers agree on them without repeating the literals.
 */
package com.syvevio.nimble.isolation.api;

import com.syvevio.nimble.core.types.Extension;
import com.syvevio.nimble.core.types.Part;

import java.util.Map;

/**
 * A MetadataTracker can receive generic metadata from a {@link MetadataSource}
 *
 */
public interface MetadataTracker {

	public static final String NIMBLE_MANIFEST_TYPE = "bundle.manifest";
	public static final String NIMBLE_TYPE = "nimble.type";
	public static final String NIMBLE_RULE_TYPE = "rule";
	public static final String NIMBLE_META_INDEX_TYPE = "meta-index";
	public static final String NIMBLE_EXTENSION_TYPE = "ext";

	public abstract void addMeta(Map<String, String> meta);

	public abstract void removeMeta(Map<String, String> meta);

	public abstract void addRule(Part part);

	public abstract void addExtension(Extension extension);

	public abstract void removeRule(Part part);

	public abstract void removeExtension(Extension extension);

}
