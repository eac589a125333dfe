/*
 * Header names plus directive, value and attribute-type keywords for generic capabilities.
 * GenericCapabilityParser checks the effective directive against EFFECTIVE_DIRECTIVE and
 * EFFECTIVE_RESOLVE.
 */
package com.syvevio.nimble.osgi.parsing;

public interface GCConstants {

	String PROVIDE_CAPABILITY    = "Provide-Capability";
	String REQUIRE_CAPABILITY    = "Require-Capability";

	String FILTER = "filter";
	String EFFECTIVE_DIRECTIVE = "effective";
	String EFFECTIVE_RESOLVE = "resolve";
	String EFFECTIVE_ACTIVE = "active";
	String ATTR_TYPE_VERSION = "version";
	String ATTR_TYPE_LONG = "long";
	String ATTR_TYPE_STRING = "string";
	String ATTR_TYPE_DOUBLE = "double";
}
