/*
 * Carries the input text and an error offset for exception messages; toString prints the quoted
 * input, then the position on a new line.
 */
package com.syvevio.nimble.osgi.parsing;

public class ParseState {
    private int pos;
    private String input;

    public ParseState(CharSequence input, int pos) {
        this.input = input.toString();
        this.pos = pos;
    }

    public int getPos() {
        return pos;
    }

    public String getInput() {
        return input;
    }

    @Override
    public String toString() {
        return "'" + input + "'" + "\n" +
                "Error at position " + pos;
    }
}
