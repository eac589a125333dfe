/*
 * Formats one event as text; CompoundHistoryProcessor treats null as no result.
 */
package com.syvevio.nimble.core.resolving;

public interface HistoryFormatter {
	public String format(ResolutionEvent event);
}
