package com.syvevio.nimble.core.api;

import com.syvevio.nimble.core.types.Part;

/**
 * One failure met while installing or destroying parts: the part concerned (null when the failure
 * concerns a requirement), what went wrong and the exception behind it, if any.
 */
public class InstallFailureReport {

    private final Part part;
    private final String message;
    private final Throwable cause;

    public InstallFailureReport(Part part, String message, Throwable cause) {
        this.part = part;
        this.message = message;
        this.cause = cause;
    }

    public Part getPart() {
        return part;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        if (part != null) {
            buf.append(part.toShortString()).append(": ");
        }
        buf.append(message);
        if (cause != null) {
            buf.append(" (").append(cause).append(")");
        }
        return buf.toString();
    }
}
