/*
 * Listens to resolution events, stamps each with a nesting depth and keeps them in arrival order,
 * optionally echoing them to the console through a history processor. A start event is recorded at
 * the current depth, that depth is remembered for its part, capability or requirement, and the
 * depth then grows by one. Later events for the same element return to its remembered depth. The
 * stored events render either as a full filtered trace or as a failure summary.
 */
package com.syvevio.nimble.core.resolving;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResolutionHistory implements ResolutionListener {
	
	public static final String NL = System.getProperty("line.separator", "\r\n");

	/**
	 * Depth at which each started element was recorded, keyed by the element's own equality.
	 */
	private final Map<Object, Integer> elementToDepth = new HashMap<Object, Integer>();
	
	private final List<ResolutionEvent> historySteps = new ArrayList<ResolutionEvent>();
	
	private boolean consoleLogging;
	
	/**
	 * Depth the next recorded event receives; only start events increase it.
	 */
	private int depth;
	
	private HistoryProcessor defaultHistoryProcessor;
	
	public ResolutionHistory(boolean consoleLogging,
			HistoryProcessor defaultHistoryProcessor) {
		this.consoleLogging = consoleLogging;
		this.defaultHistoryProcessor = defaultHistoryProcessor;
	}

	public ResolutionHistory(boolean consoleLogging) {
		this(consoleLogging, HistoryProcessor.NULL_PROCESSOR);
	}

	private void record(ResolutionEvent step) {
		// Any depth set on the event beforehand is replaced here.
		step.setDepth(depth);
		historySteps.add(step);
		if (consoleLogging) {
			// Console output goes through filter first: a null result prints nothing, and one
			// event may expand to several lines.
			ResolutionEvent[] filtered = defaultHistoryProcessor.filter(step);
			if (filtered != null) {
				for (ResolutionEvent event : filtered) {
					System.out.println(defaultHistoryProcessor.format(event));
				}
			}
		}
	}


	/**
	 * scans the recorded events and attempts to make a meaningful compact error summary:
	 * each entry holds the blacklisting event and the event that follows it.
	 */
	private List<String> getFailureAnalyses(HistoryProcessor processor) {
		final ArrayList<String> messages = new ArrayList<String>(8);
		boolean progressing = true;
		StringBuffer currentMessage = null;
		for (ResolutionEvent rev : historySteps) {
			if (progressing) {
				if (rev.getStage() == ResolutionStage.BLACKLIST) {
					currentMessage = new StringBuffer(256);
					currentMessage.append(processor.format(rev).trim()).append(NL);

					// From here the next event, whatever its stage, completes the message, and
					// later events are ignored until an ACCEPT appears. For example, START,
					// BLACKLIST, UNMATCHED, REJECT, ACCEPT, BLACKLIST, REJECT gives two messages:
					// BLACKLIST with UNMATCHED, and BLACKLIST with REJECT.
					progressing = false;
				}
			} else {
				if (currentMessage != null) {
					currentMessage.append(processor.format(rev).trim());
					messages.add(currentMessage.toString());
					currentMessage = null;
				} else {
					progressing = (rev.getStage() == ResolutionStage.ACCEPT);
				}
			}
		}
		return messages;
	}
	
	public String getFullTrace(HistoryProcessor processor) {
		// The processor is reset before filtering, and done() lets it emit final events after the
		// last step.
		processor.reset();
		StringBuilder msg = new StringBuilder();
		for (ResolutionEvent step: this.historySteps) {
			ResolutionEvent[] filtered = processor.filter(step);
			if (filtered != null) {
				for (ResolutionEvent event : filtered) {
					msg.append(processor.format(event)).append(NL);
				}
			}		}
		ResolutionEvent[] filtered = processor.done();
		if (filtered != null) {
			for (ResolutionEvent event : filtered) {
				msg.append(processor.format(event)).append(NL);
			}
		}

		return msg.toString();
	}	
	public String getFullTrace() {
		return getFullTrace(this.defaultHistoryProcessor);
	}
	
	public String toString() {
		return toString(this.defaultHistoryProcessor);
	}
	
	public String toString(HistoryProcessor processor) {
		processor.reset();
		StringBuilder msg = new StringBuilder();
		final List<String> messages = getFailureAnalyses(processor);
		// With no blacklist event recorded the result is an empty string; otherwise each message
		// gets its own banner.
		if (messages.size() > 0) {
			for (String message : messages) {
				msg.append("---------- Resolution Failure Summary -----------").append(NL);
				msg.append(message).append(NL);
			}
		}
		return msg.toString();
	}
	private int findDepth(Object object) {
		Integer integer = elementToDepth.get(object);
		// An element never started maps to depth 0.
		return integer != null ? integer : 0;
	}

	@Override
	public void capabilityMatchRemoved(CapabilityEvent event) {
		this.depth = findDepth(event.getCapability());
		record(event);
	}

	@Override
	public void capabilityMatched(CapabilityEvent event) {
		this.depth = findDepth(event.getCapability());
		record(event);
	}

	@Override
	public void capabilityRejected(CapabilityEvent event) {
		this.depth = findDepth(event.getCapability());
		record(event);
	}

	@Override
	public void capabilityStarted(CapabilityEvent event) {
		// The event is recorded before its depth is stored, so the start event sits at the
		// parent's level and only its children go one deeper.
		record(event);
		elementToDepth.put(event.getCapability(), Integer.valueOf(depth));
		depth++;
	}

	@Override
	public void partAccepted(PartEvent event) {
		this.depth = findDepth(event.getPart());
		record(event);
	}

	@Override
	public void partBlacklisted(PartEvent event) {
		// No depth lookup here: the event takes whatever depth the previous event left.
		record(event);
	}

	@Override
	public void partOnBlacklistRejected(PartEvent event) {
		record(event);
	}

	@Override
	public void partRejected(PartEvent event) {
		this.depth = findDepth(event.getPart());
		record(event);
	}

	@Override
	public void partStarted(PartEvent event) {
		record(event);
		elementToDepth.put(event.getPart(), Integer.valueOf(depth));
		depth++;
	}

	@Override
	public void requirementDropped(RequirementEvent event) {
		this.depth = findDepth(event.getRequirement());
		record(event);
	}

	@Override
	public void requirementMatchRemoved(RequirementEvent event) {
		this.depth = findDepth(event.getRequirement());
		record(event);
	}

	@Override
	public void requirementMatched(RequirementEvent event) {
		this.depth = findDepth(event.getRequirement());
		record(event);
	}

	@Override
	public void requirementUnmatched(RequirementEvent event) {
		// The entry is removed, so a later start of the same requirement records afresh; other
		// elements keep their entries.
		Integer depthObj = elementToDepth.remove(event.getRequirement());
		this.depth = (depthObj != null ? depthObj : 0);
		record(event);
	}

	@Override
	public void requirementStarted(RequirementEvent event) {
		record(event);
		elementToDepth.put(event.getRequirement(), Integer.valueOf(depth));
		depth++;
	}

}
