/*
 * Builds a new stream holding the source stream's tokens in order, except those whose type is in
 * the filtered list. Its position starts at 0 whatever the source's position is. Example:
 * filtering COMMA turns [a, COMMA, b] into [a, b].
 */
package com.syvevio.nimble.osgi.parsing;

import java.util.ArrayList;
import java.util.List;

/** 
 * this implementation filters out tokens 
 * 
 */
public class FilteredTokenStream extends AbstractTokenStream {
	private TokenType[] filtered;
	private List<Token> tokens = new ArrayList<Token>();
	
	public FilteredTokenStream(TokenStream stream, TokenType... filtered) {
		super(stream.getInput());
		this.filtered = filtered;
		for(int i = 0 ; i< stream.getSize(); i++) {
			Token t = stream.get(i);
			if(isAccepted(t.getType())) {
				tokens.add(t);
			} 
		}
		setTokens(tokens);
	}
	
	/**
	 * Linear scan; with no filter types given, every token is kept.
	 */
	private boolean isAccepted(TokenType type) {
		for(TokenType filter : filtered) {
			if(type == filter) {
				return false;
			}
		}
		return true;
	}

}
