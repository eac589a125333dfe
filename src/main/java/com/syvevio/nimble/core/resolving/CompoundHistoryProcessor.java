/*
 * Leaves events unfiltered (filter and done return null) and formats each event with the first
 * formatter in its list that returns non-null. With no formatters, format returns null.
 */
package com.syvevio.nimble.core.resolving;

import java.util.ArrayList;
import java.util.List;

public class CompoundHistoryProcessor implements HistoryProcessor {

	private List<HistoryFormatter> formatters = new ArrayList<HistoryFormatter>();
	
	@Override
	public ResolutionEvent[] filter(ResolutionEvent event) {
		return null;
	}

	@Override
	public ResolutionEvent[] done() {
		return null;
	}

	@Override
	public String format(ResolutionEvent event) {
		String formatted = null;
		for(HistoryFormatter formatter : formatters) {
			formatted = formatter.format(event);
			if (formatted != null)
				break;
		}
		return formatted;
	}
	
	@Override
	public void reset() {
		
	}

}
