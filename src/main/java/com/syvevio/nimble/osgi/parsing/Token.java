package com.syvevio.nimble.osgi.parsing;

/**
 * One lexed token: its type and the part of the input it covers.
 */
public class Token {
	public static final Token TERMINAL_TOKEN = new Token(TokenType.TERMINAL, "");

	private final TokenType type;
	private final CharSequence text;

	public Token(TokenType type, CharSequence text) {
		this.type = type;
		this.text = text;
	}

	public TokenType getType() {
		return type;
	}

	public CharSequence getText() {
		return text;
	}

	public boolean isTerminal() {
		return type == TokenType.TERMINAL;
	}
}
