/*
 * Shared helpers that header parsers call to read symbolic names, package names and identifiers
 * from a token stream, and to turn strings into Version and VersionRange values. Format errors are
 * converted into ParseException. The name readers consume alternating NAME and STOP tokens. When a
 * token's text fails the character check, some helpers throw and others only log a warning and
 * return the text.
 */
package com.syvevio.nimble.osgi.parsing;

import com.syvevio.types.criteria.FormatException;
import com.syvevio.types.criteria.Version;
import com.syvevio.types.criteria.VersionRange;

import java.util.logging.Logger;

import static com.syvevio.nimble.osgi.parsing.OSGiHeaderLexer.isIdentifier;
import static com.syvevio.nimble.osgi.parsing.OSGiHeaderLexer.isToken;
import static com.syvevio.nimble.osgi.parsing.TokenType.NAME;
import static com.syvevio.nimble.osgi.parsing.TokenType.STOP;

public class ParserSupport {

    private final static Logger log = Logger.getLogger(ParserSupport.class.getCanonicalName());

    /**
     * Rethrows a FormatException as a ParseException that quotes the bad string.
     */
    public Version parseVersion(String verStr) throws ParseException {
        try {
            return Version.parseVersion(verStr);
        } catch (FormatException e) {
            String message = "badly formed version attribute '" + verStr + "'";
            throw new ParseException(message);
        }
    }

    public VersionRange parseVersionRange(String val0) throws ParseException {
        try {
            return VersionRange.parseVersionRange(val0);
        } catch (FormatException e) {
            throw new ParseException("badly formed version-range: " + e.getMessage());
        }
    }

    /**
     * Copies major, minor, micro and qualifier into the library Version and returns it through
     * intern().
     */
    public Version fromOSGiVersion(org.osgi.framework.Version osgiVer) {
        return new Version(osgiVer.getMajor(), osgiVer.getMinor(), osgiVer.getMicro(), osgiVer.getQualifier()).intern();
    }

    //
    //    symbolicname ::== token( '.' token )*
//    token   ::== ( alphanum | '_' | '-' )+
//
    public String symbolicName(TokenStream toks) throws ParseException {
        // Each STOP consumed adds a '.' and one more token, so NAME com, STOP, NAME foo-bar yields
        // com.foo-bar.
        StringBuilder buf = new StringBuilder(128);
        buf.append(token(toks));
        while (STOP == toks.peek().getType()) {
            toks.next();
            buf.append(".").append(token(toks));
        }
        return buf.toString();
    }


    /**
     * Requires a NAME token, otherwise it throws a ParseException with the stream position. A NAME
     * that is not an ASCII Java identifier, such as foo-bar, is only logged and is still returned.
     */
    public CharSequence identifier(TokenStream toks) throws ParseException {

        Token tok = toks.next();

        if (NAME != tok.getType()) {
            throw new ParseException("expected java name, but found " + tok.getType()
                    + "[" + tok.getText() + "]", new ParseState(toks.getInput(), toks.getPos()));
        }

        CharSequence val = tok.getText();
        if (!isIdentifier(val)) {
            log.warning("expected java name, but found " + val);
        }
        return val;
    }


    /**
     * A NAME passing isToken is returned, and a NAME that fails it, for example one containing
     * '$', throws. Any other token type is logged and its text is returned anyway.
     */
    private String token(TokenStream toks) throws ParseException {
        Token tok = toks.next();
        String val = tok.getText().toString();
        if (NAME == tok.getType() && isToken(val)) {
            return val;
        }
        if (NAME == tok.getType()) {
            throw new ParseException("expected token, but found " + tok.getType() + "[" + tok.getText() + "]",
                    new ParseState(toks.getInput(), toks.getPos()));
        }
        log.warning("expected token, but found " + val);
        return val;
    }


    /**
     * packagename ::== ident ( '.' ident )*
     * or a single stop '.'
     */
    public String packageName(TokenStream toks) throws ParseException {

        // A leading STOP alone stands for the package name "."; otherwise the name is identifiers
        // joined by STOP tokens, as in a.b.c.
        if (STOP == toks.peek().getType()) {
            toks.next();
            return ".";
        }

        StringBuilder buf = new StringBuilder(64);
        buf.append(identifier(toks));
        while (STOP == toks.peek().getType()) {
            toks.next();
            buf.append(".").append(identifier(toks));
        }
        return buf.toString();
    }

}
