package com.syvevio.nimble.osgi.parsing;

/**
 * A positioned sequence of tokens over an input. Reading past the end gives Token.TERMINAL_TOKEN.
 */
public interface TokenStream {

	CharSequence getInput();

	Token next();

	Token peek();

	Token[] lookAhead(int distance);

	Token get(int i);

	int getSize();

	boolean isEmpty();

	int getPos();
}
