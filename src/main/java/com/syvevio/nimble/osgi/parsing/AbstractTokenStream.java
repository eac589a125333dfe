/*
 * Cursor over a token list with one-token and multi-token look ahead. next returns the token at
 * pos and advances; peek and lookAhead do not move pos. Any read past the end gives
 * Token.TERMINAL_TOKEN instead of throwing, so parsers can test isTerminal or the token type.
 * Subclasses must call setTokens before next, peek, lookAhead, get or getSize, because only
 * isEmpty handles a null list.
 */
package com.syvevio.nimble.osgi.parsing;

import java.util.List;

/**
 * this implementation performs look ahead on the token list supplied via setTokens.
 * <p>
 * NB the token list is used directly, not copied.
 */
public class AbstractTokenStream implements TokenStream {
	private List<Token> tokens;
	/**
	 * Index of the next token to return; starts at 0 and only next changes it.
	 */
	private int pos;
	private CharSequence input;

	public AbstractTokenStream(CharSequence input) {
		this.input = input;
	}

	protected void setTokens(List<Token> tokens) {
		this.tokens = tokens;
	}

	@Override
	public CharSequence getInput() {
		return input;
	}

	@Override
	public Token next() {
		if (pos >= tokens.size())
			return Token.TERMINAL_TOKEN;
		Token tok = tokens.get(pos);
		pos++;
		return tok;
	}

	@Override
	public Token peek() {
		if (pos >= tokens.size())
			return Token.TERMINAL_TOKEN;
		return tokens.get(pos);
	}

	@Override
	public Token[] lookAhead(int distance) {
		final Token[] la = new Token[distance];
		int i = pos;
		int laPos = 0;
		for (; i < tokens.size() && laPos < distance; i++, laPos++) {
			la[laPos] = tokens.get(i);
		}
		// fill the rest of the array;
		for (i = laPos; i < distance; i++) {
			la[i] = Token.TERMINAL_TOKEN;
		}
		return la;
	}

	@Override
	public Token get(int i) {
		if (i < tokens.size()) {
			return tokens.get(i);
		}
		return Token.TERMINAL_TOKEN;
	}

	@Override
	public int getSize() {
		return tokens.size();
	}

	@Override
	public boolean isEmpty() {
		if (tokens == null || tokens.isEmpty()) {
			return true;
		}
		return false;
	}

	@Override
	public int getPos() {
		return pos;
	}
}
