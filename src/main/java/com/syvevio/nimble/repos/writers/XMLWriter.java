/*
 * Fluent interface for streaming XML: each call returns the writer to use next, so start moves
 * into a child and end moves back to its parent; the factory wraps a fresh implementation in
 * XMLWriterContext.
 */
package com.syvevio.nimble.repos.writers;

import java.io.IOException;
import java.io.Writer;

public interface XMLWriter {

    public XMLWriter start (String childName) throws IOException;

    public XMLWriter end () throws IOException;

    public XMLWriter close () throws IOException;

    public XMLWriter attr (String name, String value);

    public XMLWriter attr (String name, Object value);

    public static class factory {
        public static XMLWriter newWriter (Writer writer) {
            XMLWriter xw = new XMLWriterImpl(writer);
            return new XMLWriterContext (xw);
        }
    }
}
