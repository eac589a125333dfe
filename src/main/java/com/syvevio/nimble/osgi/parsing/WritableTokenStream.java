package com.syvevio.nimble.osgi.parsing;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream a lexer fills: each token's text is the input's subsequence from start to end.
 */
public class WritableTokenStream extends AbstractTokenStream {
	private List<Token> tokens = new ArrayList<Token>();

	public WritableTokenStream(CharSequence input) {
		super(input);
		setTokens(tokens);
	}

	/**
	 * Adds a token of one character at pos.
	 */
	public void add(TokenType type, int pos) {
		add(type, pos, pos + 1);
	}

	public void add(TokenType type, int start, int end) {
		tokens.add(new Token(type, getInput().subSequence(start, end)));
	}
}
