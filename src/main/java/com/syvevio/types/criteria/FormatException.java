package com.syvevio.types.criteria;

/**
 * Thrown when a version, version range or qualified name can't be parsed from its string form.
 */
public class FormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public FormatException(String message) {
        super(message);
    }

    public FormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
