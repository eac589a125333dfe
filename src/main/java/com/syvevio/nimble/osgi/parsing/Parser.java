/*
 * Base for header parsers: parse(String) lexes the header, drops WHITESPACE tokens through a
 * FilteredTokenStream, and passes the rest to the subclass's parse(TokenStream).
 */
package com.syvevio.nimble.osgi.parsing;

public abstract class Parser<T> {

    public T parse(String header) throws ParseException {
        OSGiHeaderLexer lexer = new OSGiHeaderLexer(header);

        TokenStream fts = new FilteredTokenStream(lexer.lex(), TokenType.WHITESPACE);
        lexer = null;
        return parse(fts);
    }

    public abstract T parse(TokenStream tokens) throws ParseException;

    protected void error(String message, ParseState ps) throws ParseException {
        throw new ParseException(message, ps);
    }
}
