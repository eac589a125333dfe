/*
 * Trims a stream of resolution events and renders each event as one line with OSGi-specific
 * labels. filter judges each incoming event against a ten-entry window of earlier events. It
 * returns what to emit in the event's place: nothing, the event alone, or a held capability event
 * followed by it. format picks a layout from the event type and the category string of the part,
 * requirement or capability, and indents by depth. reset clears the window, and done emits
 * nothing.
 */
package com.syvevio.nimble.core.resolving;

import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.CoreConstants;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters and formats resolution events for OSGi parts.
 */
public class OSGiHistoryFilter implements HistoryProcessor {

	/**
	 * Each entry is read before the next space is appended, so spaces[i] holds exactly i spaces:
	 * spaces[3] is three spaces.
	 */
	private static String[] spaces = new String[100];

	static {
		StringBuffer b = new StringBuffer(100);
		
		for (int i=0; i<100; i++) {
			spaces[i]=b.toString();
			b.append(" ");
		}
	}

	/**
	 * A depth outside 0 to 99 has no table entry, so the depth itself and "!! " are printed
	 * instead: depth 120 gives "120!! ".
	 */
	private String pad(ResolutionEvent event) {
		int i = event.getDepth();
		if (i<0 || i>=100) 
			return new StringBuilder().append(i).append("!! ").toString();
		return spaces[i];
	}
	
	private List<ResolutionEvent> filterHistory = new ArrayList<ResolutionEvent>();
	
	public OSGiHistoryFilter() {}
	
	@Override
	public void reset() {
		filterHistory.clear();
	}
	
	@Override
	public ResolutionEvent[] filter(ResolutionEvent event) {
		
		// Stays null when no rule applies, and then the event is returned alone.
		ResolutionEvent[] events=null;
		if (event instanceof RequirementEvent
				&& CoreConstants.PRIMORDIAL_BUILDER_QNAME.equals(((RequirementEvent) event).getRequirement().getQName())) {
			events = HistoryProcessor.NO_RESOLUTION_EVENTS;
		} else if (event instanceof CapabilityEvent) {
			CapabilityEvent ce = (CapabilityEvent) event;
			if (ce.getCapability().isNull()) {
				events = HistoryProcessor.NO_RESOLUTION_EVENTS;
			} else if (event.getStage()==ResolutionStage.START) {
				//Only create capability events after matching a requirement
				//capabilities will come from parts. 
				events = HistoryProcessor.NO_RESOLUTION_EVENTS;
			} else if (CoreConstants.PRIMORDIAL_BUILDER_QNAME.equals(ce.getCapability().getQName())) {
				events = HistoryProcessor.NO_RESOLUTION_EVENTS;
			}
		} else if (history(1) instanceof CapabilityEvent && history(1).getStage() == ResolutionStage.START 
				&& !(event instanceof CapabilityEvent)) {
			// Releases a START capability event held back on the previous call, ahead of the
			// current event: capability c at START, then requirement r, gives [c, r]. If another
			// capability event or a primordial-builder requirement comes next instead, an earlier
			// branch answers and c is never emitted.
			events = new ResolutionEvent[] { history(1), event };			
		} else if (event instanceof RequirementEvent && event.getStage()==ResolutionStage.MATCH 
				&& history(3) instanceof RequirementEvent &&  history(3).getStage()==ResolutionStage.START) {
			// Suppresses a requirement MATCH when a requirement START came three events earlier.
			events = HistoryProcessor.NO_RESOLUTION_EVENTS;
		} else if (event instanceof RequirementEvent && event.getStage()==ResolutionStage.UNMATCHED 
				&& history(1) instanceof RequirementEvent &&  history(1).getStage()==ResolutionStage.DROP_MATCH) {
				events = HistoryProcessor.NO_RESOLUTION_EVENTS;
		}
		
		// Recorded after the rules run, so history(1) above is the previous event; suppressed
		// events are recorded as well.
		updateHistory(event);
		
		if (events !=null)
			return(events);
		return new ResolutionEvent[] { event };
	}

	/**
	 * The i-th most recent recorded event, where 1 is the last. Null while fewer than i are held,
	 * and always null above 10.
	 */
	private ResolutionEvent history(int i) {
		if (filterHistory.size()<i) {
			return null;
		}
		return filterHistory.get(filterHistory.size()-i);
	}
	
	/**
	 * Nothing is flushed, so a START capability event held at the end of the stream is never
	 * emitted.
	 */
	@Override
	public ResolutionEvent[] done() {
		return HistoryProcessor.NO_RESOLUTION_EVENTS;
	}
	
	
	@Override
	public String format(ResolutionEvent event) {
		
		
		// A category with no layout, a null capability or any other event type falls back to the
		// event's own toString.
		if (event instanceof PartEvent) {
			PartEvent partEvent = (PartEvent) event;
			Part part = partEvent.getPart();
			if ("osgi.resolved.bundle".equals(part.getCategory())) {
				return bundle(partEvent);
			} else if ("osgi.active.bundle".equals(part.getCategory())) {
				return activeBundle(partEvent);
			} else if (CoreConstants.ROOT_REQUEST.equals(part.getCategory())) {
				return rootRequest(partEvent);
			}
			return defaultFor(event);
		} else if (event instanceof RequirementEvent) {
			RequirementEvent reqEvent = (RequirementEvent) event;
			Requirement req = reqEvent.getRequirement();
			if ("osgi.package".equals(req.getCategory())) {
				return importPackage(reqEvent);
			} else if ("osgi.require.bundle".equals(req.getCategory())) {
				return requireBundle(reqEvent);
			}
			return defaultFor(event);
		} else if (event instanceof CapabilityEvent) {
			CapabilityEvent capEvent = (CapabilityEvent) event;
			Capability cap = capEvent.getCapability();
			if (cap.isNull()) {
				return defaultFor(event);
			}
			if ("osgi.package".equals(cap.getCategory())) {
				return exportPackage(capEvent);
			} else if ("osgi.require.bundle".equals(cap.getCategory())) {
				return requiredBundle(capEvent);
			} else if ("osgi.active.bundle".equals(cap.getCategory())) {
				// These two capability layouts carry no depth padding and no stage, unlike the
				// ones built by makeString.
				return new StringBuilder().append("CAPABILITY: ACTIVE BUNDLE: ").append(cap.getName())
						.append(":").append(cap.getVersion().toShortString()).toString();
			} else if ("osgi.resolved.bundle".equals(cap.getCategory())) {
				return new StringBuilder().append("CAPABILITY: BUNDLE: ").append(cap.getName())
						.append(":").append(cap.getVersion().toShortString())
						.append(" ").append(cap.getAttributes().getAttrs()).toString();
			}
			return defaultFor(event);
		}
		return event.toString();
	}
	
	private String defaultFor(ResolutionEvent event) {
		return event.toString();
	}

	/**
	 * Example: depth 2, stage START, prefix IMPORT and suffix s give two spaces and then "IMPORT:
	 * START s".
	 */
	private String makeString(ResolutionEvent event, String prefix, String suffix) {
		return new StringBuilder().append(pad(event)).append(prefix).append(": ").append(event.getStage()).append(" ").append(suffix).toString();
	}


	private String bundle(PartEvent event) {
		return makeString(event,"BUNDLE",new StringBuilder().append(event.getPart().getName())
				.append(":").append(event.getPart().getVersion().toShortString()).toString());
	}

	private String rootRequest(PartEvent event) {
		// All three layouts read the requirement at index 1. BLACKLIST is labelled only at depth
		// 2; other depths and stages use toString.
		if (event.getStage()==ResolutionStage.START) {
			Requirement req = event.getPart().getRequirement(1);
			return new StringBuilder(pad(event)).append("INITIAL-REQ: ").append(formatRootRequest(req)).toString();
		} else if (event.getStage()==ResolutionStage.BLACKLIST && event.getDepth()==2) {
			Requirement req = event.getPart().getRequirement(1);
			return new StringBuilder(pad(event)).append("NO-MATCHES-FOR: ").append(formatRootRequest(req)).toString();
		} else if (event.getStage()==ResolutionStage.REJECT) {
			Requirement req = event.getPart().getRequirement(1);
			return new StringBuilder(pad(event)).append("REJECT-INITIAL-REQUEST: ").append(formatRootRequest(req)).toString();
		}
		return defaultFor(event);
	}

	/**
	 * Active bundles show name and range, resolved bundles also show the LDAP filter, and anything
	 * else shows QName and range.
	 */
	private String formatRootRequest(Requirement req) {
		if ("osgi.active.bundle".equals(req.getCategory())) {
			return new StringBuilder().append("ACTIVE BUNDLE: ").append(req.getName()).append(":")
					.append(req.getVersionRange().toShortString()).toString();
		}
		if ("osgi.resolved.bundle".equals(req.getCategory())) {
			return new StringBuilder().append("BUNDLE: ").append(req.getName()).append(":")
					.append(req.getVersionRange().toShortString()).append(" ").append(req.getFilter().getLdap()).toString();
		}
		return req.getQName()+":"+req.getVersionRange().toShortString();
	}
	
	private String activeBundle(PartEvent event) {
		return makeString(event,"ACTIVE BUNDLE",event.getPart().getID().toShortString());
	}

	private String importPackage(RequirementEvent event) {
		Requirement req = event.getRequirement();
		return makeString(event,"IMPORT",new StringBuilder().append(req.getName())
				.append(":").append(req.getVersionRange().toShortString())
				.append(" ").append(req.getFilter().getLdap()).toString());
	}

	private String requireBundle(RequirementEvent event) {
		Requirement req = event.getRequirement();
		return makeString(event,"REQUIRE",new StringBuilder().append(req.getName())
				.append(":").append(req.getVersionRange().toShortString())
				.append(" ").append(req.getFilter().getLdap()).toString());
	}
	

	private String exportPackage(CapabilityEvent event) {
		Capability cap = event.getCapability();
		Part part = event.getPart();
		return makeString(event,"EXPORT",new StringBuilder().append(cap.getName())
				.append(":").append(cap.getVersion().toShortString())
				.append("@").append(part.getID().toShortString())
				.append(" ").append(cap.getAttributes().getAttrs()).toString());
	}

	private String requiredBundle(CapabilityEvent event) {
		Capability cap = event.getCapability();
		return makeString(event,"REQUIRED",new StringBuilder().append(cap.getName())
				.append(":").append(cap.getVersion().toShortString()).toString());
	}

	/**
	 * Appends, then trims from the front, so the window keeps at most ten events.
	 */
	private void updateHistory(ResolutionEvent event) {
		filterHistory.add(event);
		if(filterHistory.size() > 10) {
			filterHistory.remove(0);
		}
	}

}
