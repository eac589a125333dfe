package com.syvevio.nimble.osgi.parsing;

import java.util.jar.Manifest;

/**
 * Callback over a JAR manifest; process may throw any exception.
 */
public interface ManifestEntrySpotter
	{
	/**
	 * Processes the given manifest.
	 * @param m the manifest to process
	 */
	void process(Manifest m) throws Exception;

	void reset();
	}
