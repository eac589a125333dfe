package com.syvevio.nimble.osgi.parsing;

/**
 * The name read from a Bundle-SymbolicName header.
 */
public class SymbolicName {
	private final String bundleSymbolicName;

	public SymbolicName(String bundleSymbolicName) {
		this.bundleSymbolicName = bundleSymbolicName;
	}

	public String getBundleSymbolicName() {
		return bundleSymbolicName;
	}
}
