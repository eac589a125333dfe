/*
 * Splits an OSGi manifest header string into typed tokens held in a WritableTokenStream, in one
 * left-to-right pass driven by lex(). lex() picks a helper by the current character, and each
 * helper advances the shared pos and adds a token covering the span it consumed. A local inPar
 * flag is set after '=', ':' or ':=' and cleared by ',' or ';'. It decides whether name characters
 * form a NAME or a value PAR token. The static isIdentifier and isToken checks reuse the same
 * character tables so the parsers can validate token text.
 */
package com.syvevio.nimble.osgi.parsing;

/**
 * lexer for parsing Java / OSGi values
 */
public class OSGiHeaderLexer {

    private static final char QUOTE1 = '\'';
    private static final char QUOTE2 = '"';
    private static String ILLEGAL_BUT_FREQUENTLY_USED_CHARS = "[]*";


    private static String digitStr = "0123456789";
    private static String alphaStr = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Characters that may continue a PAR value and that isToken accepts; unlike namechars it
     * includes '.' but not '$'.
     */
    private static char[] tokens = (alphaStr + digitStr + "_-./" + ILLEGAL_BUT_FREQUENTLY_USED_CHARS).toCharArray();
    private static char[] javaLetter = (alphaStr + "_$").toCharArray();
    private static char[] javaLetterOrDigit = (alphaStr + digitStr + "_$").toCharArray();
    /**
     * Characters that may start a NAME or PAR token and continue a NAME; it has '$' but no '.', so
     * a dotted name splits into NAME, STOP, NAME.
     */
    private static char[] namechars = (digitStr + alphaStr + "_-$/" + ILLEGAL_BUT_FREQUENTLY_USED_CHARS).toCharArray();
    private String input; // input string
    /**
     * Index of the next unread character; every helper leaves it just past what it consumed.
     */
    private int pos; // current position
    private WritableTokenStream stream;


    public OSGiHeaderLexer(String input) {
        // hmm, nulls in streams
        this.input = input == null ? "" : input;
        stream = new WritableTokenStream(input);
    }

    public TokenStream getStream() {
        return stream;
    }

    /**
     * Consumes the whole input and returns the filled stream. Example: a.b;v=1.0 gives NAME a,
     * STOP, NAME b, SEMICOLON, NAME v, EQUALS, PAR 1.0, because '=' switches to value mode and PAR
     * continuation accepts '.'.
     */
    public TokenStream lex() throws ParseException {
        boolean inPar = false;
        while (true) {
            if (eof())
                return stream;
            int ch = input.charAt(pos);
            switch (ch) {
                case ' ':
                case '\n':
                case '\r':
                case '\t':
                    whitespace();
                    break;
                case QUOTE1:
                    quoted(QUOTE1);
                    break;
                case QUOTE2:
                    quoted(QUOTE2);
                    break;
                case ':':
                    declarationOrType();
                    inPar = true;
                    break;
                case ',':
                    stream.add(TokenType.COMMA, pos++);
                    inPar = false;
                    break;
                case ';':
                    stream.add(TokenType.SEMICOLON, pos++);
                    inPar = false;
                    break;
                case '=':
                    stream.add(TokenType.EQUALS, pos++);
                    inPar = true;
                    break;
                // A '.' reaching this switch always becomes its own STOP token, so only PAR and
                // QUOTED tokens can contain dots.
                case '.':
                    stream.add(TokenType.STOP, pos++);
                    break;
                default:
                    // Any character outside namechars that no case above handles, such as '(',
                    // ends lexing with a ParseException carrying the offset.
                    if (!inPar && contains(namechars, ch))
                        name();
                    else if (contains(namechars, ch))
                        par();
                    else {
                        ParseState state = new ParseState(input, pos);
                        throw new ParseException("Lexing error " + state);
                    }

            }

        }
    }

    /**
     * Called with pos on ':'. ':=' becomes one DECL_EQUALS token. Otherwise COLON is followed by a
     * type NAME and an optional '<' NAME '>' list suffix. For a plain type only, a directly
     * following '=' is emitted here as EQUALS; after '>' the '=' is left for lex(). Errors here
     * are IllegalArgumentException, not ParseException.
     */
    private void declarationOrType() {
        if (eof(pos + 1))
            throw new IllegalArgumentException("Error reading parameter, after ':' expected '=' or type name, found eof");
        if (peekNext() == '=') { // :=
            stream.add(TokenType.DECL_EQUALS, pos, pos + 2);
            pos += 2;
        } else {
            stream.add(TokenType.COLON, pos);
            pos++;
            // read type
            name();
            checkEof();
            char ch = input.charAt(pos);
            if (ch == '<') {
                stream.add(TokenType.LEFT_ANGLE, pos);
                pos++;
                checkEof();
                name();
                checkEof();
                ch = input.charAt(pos);
                if (ch != '>') {
                    throw new IllegalArgumentException(
                            "Error reading parameter, expected '>' after list type name, found '" + ch + "'");
                }
                stream.add(TokenType.RIGHT_ANGLE, pos);
                pos++;

            } else if (ch == '=') {
                stream.add(TokenType.EQUALS, pos);
                pos++;
            }
        }
    }

    /**
     * Adds one WHITESPACE token for the run, but only when a non-whitespace character ends it; a
     * run reaching the end of input adds no token.
     */
    private void whitespace() {
        int start = pos;
        boolean whitespace = true;
        while (!eof() && whitespace) {
            int ch = input.charAt(pos);
            switch (ch) {
                case ' ':
                case '\n':
                case '\r':
                case '\t':
                    pos++;
                    break;
                default:
                    whitespace = false;
                    stream.add(TokenType.WHITESPACE, start, pos);
                    break;
            }
        }
    }

    /**
     * The caller has already checked the first character, so the do-while consumes it
     * unconditionally and stops at the first character outside namechars or at end of input.
     */
    private void name() {
        int start = pos;
        do {
            pos++;
        } while (!eof() && contains(namechars, input.charAt(pos)));
        stream.add(TokenType.NAME, start, pos);
    }

    /**
     * Starts on a namechars character but continues on the tokens table, so '$' may start a value
     * but cannot follow, while '.' may follow.
     */
    private void par() {
        int start = pos;
        do {
            pos++;
        } while (!eof() && contains(tokens, input.charAt(pos)));
        stream.add(TokenType.PAR, start, pos);
    }

    //  ' or " delimited with \ escaping, can be empty
    private void quoted(char quote) {
        int start = pos;
        boolean quoted = true;
        boolean escaped = false;
        // The token spans both quotes. A backslash toggles escaped, so a doubled backslash is
        // literal, and escaped is cleared after any other character. An escaped matching quote
        // continues the string; an escaped other quote or ordinary character throws. Example:
        // "a\"b" is one QUOTED token of six characters.
        while (quoted) {
            pos++;
            if (eof())
                throw new IllegalArgumentException("Error, eof while reading quoted string " + input.substring(start));
            int ch = input.charAt(pos);
            switch (ch) {
                case QUOTE2:
                    if (quote == QUOTE2)
                        quoted = escaped;
                    else
                        checkNotEscaped(escaped, ch);
                    break;
                case QUOTE1:
                    if (quote == QUOTE1)
                        quoted = escaped;
                    else
                        checkNotEscaped(escaped, ch);
                    break;
                case '\\':
                    escaped = !escaped;
                    break;
                default:
                    checkNotEscaped(escaped, ch);
                    break;
            }
            if (ch != '\\')
                escaped = false;
        }
        // ++pos steps past the closing quote so that quote lies inside the token span.
        stream.add(TokenType.QUOTED, start, ++pos);
    }

    private void checkNotEscaped(boolean escaped, int ch) {
        if (escaped)
            throw new IllegalArgumentException("illegal escape before " + ch);
    }

    /**
     * Linear scan of a small character table; a null table matches nothing.
     */
    private static boolean contains(char[] container, int test) {
        if (container == null)
            return false;
        for (char ch : container) {
            if (test == ch)
                return true;
        }
        return false;
    }

    void checkEof() {
        if (eof())
            throw new IllegalArgumentException("Expected more input");
    }


    boolean eof() {
        return eof(pos);
    }

    /**
     * True when pos is at or past the end; called with pos + 1 to look one character ahead.
     */
    boolean eof(int pos) {
        if (pos >= input.length())
            return true;
        return false;
    }

    char peekNext() {
        if (eof(pos + 1))
            throw new IllegalStateException("Attempted to peek beyond end of stream");
        return input.charAt(pos + 1);
    }


    /**
     * Returns {@code true} if the candidate argument is a {@code javaName}, i.e.
     * is a valid Java identifier.
     *
     * @param candidate the input string to check
     * @return {@code true} if the candidate is a Java identifier, {@code false} otherwise
     */
    public static boolean isIdentifier(final CharSequence candidate) {
        // Only ASCII letters, digits, '_' and '$' count, with no digit first; null or empty gives
        // false, so non-ASCII Java letters are rejected.
        if (candidate == null || candidate.length() == 0)
            return false;
        if (!contains(javaLetter, candidate.charAt(0)))
            return false;
        if (candidate.length() > 1) {
            for (int i = 1; i < candidate.length(); i++) {
                if (!contains(javaLetterOrDigit, candidate.charAt(i)))
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns {@code true} if the candidate argument is an OSGi token.
     *
     * @param candidate the input string to check
     * @return {@code true} if the candidate is an OSGi token, {@code false} otherwise
     */
    public static boolean isToken(final CharSequence candidate) {
        // Every character must be in the tokens table, which also admits '.', '/', '[', ']' and
        // '*'; null or empty gives false.
        if (candidate == null || candidate.length() == 0)
            return false;
        for (int i = 0; i < candidate.length(); i++) {
            if (!contains(tokens, candidate.charAt(i)))
                return false;
        }
        return true;
    }
}
