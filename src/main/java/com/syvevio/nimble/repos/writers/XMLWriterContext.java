/*
 * Tracks the current position in a fluent XMLWriter chain: every call forwards to the delegate and
 * replaces it with whatever the delegate returns, so after start it is the child node and after
 * end the parent. Returning this lets callers ignore return values and keep using one reference.
 */
package com.syvevio.nimble.repos.writers;

import java.io.IOException;

public class XMLWriterContext implements XMLWriter {

    private XMLWriter delegate;

    public XMLWriterContext (XMLWriter delegate) {
        this.delegate = delegate;
    }

    public XMLWriter attr (String name, String value) {
        this.delegate = this.delegate.attr (name, value);
        return this;
    }

    public XMLWriter close () throws IOException {
        this.delegate = this.delegate.close ();
        return this;
    }

    public XMLWriter end () throws IOException {
        this.delegate = delegate.end ();
        return this;
    }

    public XMLWriter start (String childName) throws IOException {
        this.delegate = delegate.start (childName);
        return this;
    }

    public XMLWriter attr (String name, Object value) {
        this.delegate = delegate.attr (name, value);
        return this;
    }
}
