package com.syvevio.nimble.osgi.parsing;

/**
 * A header or manifest that cannot be parsed.
 */
public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}

	/**
	 * The state, which shows the input and the error's position, is appended to the message.
	 */
	public ParseException(String message, ParseState state) {
		super(message + "\n" + state);
	}
}
