package com.syvevio.nimble.osgi.parsing;

/**
 * codes for commonly encountered problems with distribution bundles
 */
public enum BundleProcessingStatus {
	/**
	 * OK is the only success value; every other status reports a problem.
	 */
	OK,
	
	/**
	 * there was an I/O problem reading the bundle
	 */
	IO_PROBLEM,
	
	/**
	 * the file that might be a bundle does not exist
	 */
	MISSING_FILE,

	/**
	 * the bundle is not a JAR file
	 */
	NOT_A_JAR,
	
	/**
	 * the jar file doesn't seem to have a manifest
	 */
	MISSING_MANIFEST,
	
	/**
	 * the jar file doesn't seem to have a bundle manifest
	 */
	NOT_A_BUNDLE,
	
	/**
	 * the parser doesn't understand part of the manifest
	 */
	PARSING_FAILED,
	
	/**
	 * something is wrong with the bundle file, but it's not clear what
	 */
	INVALID_BUNDLE,
	
	/**
	 * all sought after attributes and values should already be returned,
	 * but if anyone sets this by mistake we will treat it as a problem.
	 */
	UNEXPECTED
}
