package com.syvevio.nimble.core.api;

import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;

import java.net.URI;

/**
 * The two load overloads run in opposite directions: one maps a URI to a part name, the other maps
 * a part name to a URI or null.
 */
public interface RepositoryParser {

    // It is up to the interface to make sure it is an "installable" and record the modification somehow.
    QVName load(URI path, Object transactionData) throws Exception;
	/**
	 * Figure out the URI of the given part, or return null if it cannot be found.
	 */
	URI load(QRName part, Object transactionData) throws Exception;

}
