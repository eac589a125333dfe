package com.syvevio.nimble.osgi.parsing;

/**
 * The kinds of token OSGiHeaderLexer emits. TERMINAL marks the end of the input and is only
 * returned by streams read past their last token.
 */
public enum TokenType {
	NAME, PAR, QUOTED, STOP, COMMA, SEMICOLON, COLON, EQUALS, DECL_EQUALS, LEFT_ANGLE, RIGHT_ANGLE, WHITESPACE, TERMINAL
}
