/*
 * Lists three states of a part: installed, updated and removed.
 */
package com.syvevio.nimble.core.graph;

public enum PartStatus {
	INSTALLED, UPDATED, REMOVED;
}
