package com.syvevio.nimble.core.resolving;

/**
 * The resolver can produce a simple walk-sequence of {@link ResolutionEvent}s showing
 * what it did during the course of the resolution. This log can be somewhat
 * daunting for lengthy solutions.
 * 
 * To allow this history to be shaped, purified , analyzed etc.. this
 * {@link HistoryProcessor} processes the raw history of a solution to add
 * some meaning, clarity or even simply formatting to the actual text display
 * of a log.
 * 
 * Implementations of this class are intended to be state-less (including locking)
 * so they can be shared between threads. They are also intended to remain small and
 * simple and their logic is not likely to be complicated.
 * 
 *
 */
public interface HistoryProcessor {
	
	/**
	 * The null history processor is primarily intended to be the default and is
	 * not varied at all.
	 */
	@SuppressWarnings("serial")
	public static class NullHistoryProcessor implements HistoryProcessor {
		@Override
		public ResolutionEvent[] filter(ResolutionEvent event) {
			// Passes each event through unchanged, wrapped in a one-element array.
			return new ResolutionEvent[]{event};
		}

		@Override
		public ResolutionEvent[] done() {
			// There are no trailing events; the shared empty array is returned rather than null.
			return NO_RESOLUTION_EVENTS;
		}

		@Override
		public String format(ResolutionEvent event) {
			return event.toString();
		}
		
		@Override
		public void reset() {
			
		}
	}
	
	/**
	 * Holds no state, so one shared instance can serve every thread.
	 */
	public static final HistoryProcessor NULL_PROCESSOR = new NullHistoryProcessor();
	/**
	 * A zero-length array has no elements to change, so one instance is shared.
	 */
	public static final ResolutionEvent[] NO_RESOLUTION_EVENTS = new ResolutionEvent[]{};

	/**
	 * Filter a regular {@link ResolutionEvent} by potentially emitting zero or more
	 * {@link ResolutionEvent}s in its place.
	 * 
	 * @param event
	 * 		The regular {@link ResolutionEvent} that can be filtered
	 * @return
	 * 		An array of {@link ResolutionEvent}s replacing the input event or null if the 
	 * 		{@link HistoryProcessor} wishes to make no change.
	 */
	public ResolutionEvent[] filter(ResolutionEvent event);
	
	/**
	 * The resolution process has finished but the {@link HistoryProcessor} has not. The {@link HistoryProcessor}
	 * may need to provide one or more final {@link ResolutionEvent} to the output sequence.
	 * @return
	 * 		An array of zero or more {@link ResolutionEvent}s or null is the {@link HistoryProcessor}
	 * 		wishes to make no change. These events can then be fed to the {@link HistoryFormatter}.
	 */
	public ResolutionEvent[] done();

	/**
	 * Filtered {@link ResolutionEvent}s are then formatted into some String representation called
	 * the history string. This is then consumed by the user e.g. to help debug a solution.
	 * 
	 * This method produces a History-String from an {@link ResolutionEvent}.
	 * @param event
	 * 		An {@link ResolutionEvent} to be processed by the formatter, probably the result of {@link #filter(ResolutionEvent)}.
	 * @return
	 * 		The History-String for this {@link ResolutionEvent} or null if this {@link ResolutionEvent} does not have a recognized event type.
	 */
	public String format(ResolutionEvent event);

	public void reset();
}
