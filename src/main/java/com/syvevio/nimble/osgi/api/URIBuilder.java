/*
 * Builds a bundle URN from a symbolic name and version, in the form
 * urn:osgi.bundle:bsn=<name>,version=<version>. Any URI syntax error is wrapped in a
 * MakerException that names both the URN and a name:version label.
 */
package com.syvevio.nimble.osgi.api;

import com.syvevio.nimble.core.modelmaker.MakerException;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.Version;

import java.net.URI;
import java.net.URISyntaxException;

public class URIBuilder {

	/**
	 * Ignores the QVName's category and uses only its name and version.
	 */
	public URI toURI(QVName nv) throws MakerException {
		return toURI(nv.getName(), nv.getVersion());
	}

	public URI toURI(String bundleSymbolicName, Version version)
			throws MakerException {
		// Used only in the error message. String.valueOf turns a null name into "null", the same
		// text the URN builder below appends.
		String bundleArtifactName = new StringBuilder(String.valueOf(bundleSymbolicName))
				.append(":").append(version).toString();
		// Example: name a.b with a version that prints as 1.0 gives
		// urn:osgi.bundle:bsn=a.b,version=1.0. Nothing is escaped, so a space in the name makes
		// new URI throw.
		String uriString = new StringBuilder("urn:osgi.bundle:bsn=").append(bundleSymbolicName)
				.append(",").append("version=").append(version).toString();
		try {
			return new URI(uriString);
		} catch (URISyntaxException e) {
			throw new MakerException(new StringBuilder(
					"problem parsing artifact uri ").append(uriString)
					.append(" for ").append(bundleArtifactName).toString(), e);
		}
	}
}
