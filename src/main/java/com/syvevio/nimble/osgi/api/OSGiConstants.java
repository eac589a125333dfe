/*
 * Shared string keys for the OSGi model: capability and requirement categories, plus the R3
 * version attribute name. Values are plain strings, so a category only matches when the literal is
 * exactly the same. ExportParser uses R3_VERSION_ATTRIBUTE as a second version key and
 * RESOLVED_BUNDLE_CATEGORY for the exporting bundle's name.
 */
package com.syvevio.nimble.osgi.api;

public interface OSGiConstants {
	// version attribute for resolves
	String R3_VERSION_ATTRIBUTE = "specification-version";

	// categories
	String OSGI_RUNTIME_CATEGORY = "osgi.runtime";
	String PACKAGE_CATEGORY      = "osgi.package"; 
	String REQUIRED_BUNDLE_CATEGORY = "osgi.require.bundle"; 
	/**
	 * ExportParser uses this as the category of the exporting bundle's QVName; only that QVName's
	 * name and version are read.
	 */
	String RESOLVED_BUNDLE_CATEGORY = "osgi.resolved.bundle";
	String ACTIVE_BUNDLE_CATEGORY = "osgi.active.bundle";
	String FRAGMENT_BUNDLE_CATEGORY = "osgi.fragment.bundle";
	String FRAGMENT_EXTENSION_CATEGORY = "osgi.fragment.extension";
	String OSGI_SERVICE_CATEGORY = "osgi.service";
	String OSGI_EXTENDER_CATEGORY = "osgi.extender";
	String SYVEVIO_SERVICE_CATEGORY = "syvevio.service";
	String RSA_CONFIG_CATEGORY = "syvevio.rsa.config";
	String RSA_DISCO_CATEGORY = "syvevio.rsa.disco";
	String RSA_SERVICE_VALUE = "rsa";
	
	/**
	 * Same literal that the generic capability and requirement parsers pass directly to their
	 * helpers.
	 */
	String GENERIC_CAPABILITY_CATEGORY = "osgi.generic";
	String COMMAND_CATEGORY = "osgi.command";
	
}
