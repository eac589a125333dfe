/*
 * Writes XML as a tree of nodes that share one Writer, one node per element, under an unnamed root
 * at depth -1. Attributes are buffered per node, and the open tag is rendered lazily: as a plain
 * open tag when the first child starts, or self-closing at end if no child started. end returns
 * the parent node, so callers must follow the returned writer.
 */
package com.syvevio.nimble.repos.writers;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

public class XMLWriterImpl implements XMLWriter {

    /**
     * Falls back to CR LF when the line.separator property is unset.
     */
    private static final String NL = System.getProperty ("line.separator", "\r\n");

    private String name;
    /**
     * Insertion-ordered, so attributes render in the order they were set; setting a name again
     * replaces its value in its first position.
     */
    private Map<String, String> attrs = new LinkedHashMap<String, String> ();

    private XMLWriterImpl parent;
    private boolean hasChildren;
    private int depth;
    private Writer writer;

    public XMLWriterImpl (Writer writer) {
        this (writer, -1, null, null);
    }

    private XMLWriterImpl (Writer writer, int depth,
                            String name, XMLWriterImpl parent) {
        nullCheck (writer, "writer cannot be null");

        this.writer = writer;
        this.depth = depth;
        this.name = name;
        this.parent = parent;
    }

    public XMLWriter start (String childName) throws IOException {
        nullCheck (childName, "element name can't ne null");

        if (null != childName) {
            // The unnamed root never renders a tag, so only a named parent gets its open tag
            // written here, and only once.
            if (null != name && ! hasChildren) {
                hasChildren = true;
                renderOpenTag (false);
            }

            return new XMLWriterImpl (this.writer, depth + 1, childName, this);
        } else throw new NullPointerException ("element name can't ne null");
    }

    public XMLWriter end () throws IOException {
        if (null == this.name) throw new IOException ("already at top element");

        if (this.hasChildren) renderCloseTag ();
        else renderOpenTag (true);

        return this.parent;
    }

    /**
     * Ends this node and then, recursively, every ancestor up to the root before appending one
     * line separator, since top-level close tags get no newline of their own.
     */
    public XMLWriter close () throws IOException {
        // go to top element and close there, good enough ...
        if (null != this.name) end ().close ();
        this.writer.append (NL);

        return this;
    }

    public XMLWriter attr (String name, String value) {
        attrs.put (name, value);
        return this;
    }

    public XMLWriter attr (String name, Object value) {
        return attr (name, (null == value) ? null : value.toString ());
    }

    /**
     * Each attribute is followed by a space, so tags read like <cap name="x" />; a self-closed tag
     * gets a newline only when its parent is named.
     */
    private void renderOpenTag (boolean close) throws IOException {
        this.writer.append (pad ());

        this.writer.append ("<").append (this.name);
        if (0 != attrs.size ()) this.writer.append (" ");
        for (String name : attrs.keySet ()) {
            String value = attrs.get (name);
            this.writer.append (name).append ("=").append (renderAttrVal (value)).append (" ");
        }

        if (close) {
            this.writer.append ("/>");
            if (null != this.parent.name) this.writer.append (NL);
        } else {
            this.writer.append (">").append (NL);
        }
    }

    private void renderCloseTag () throws IOException {
        this.writer.append (pad ());

        this.writer.append ("</").append (this.name).append (">");
        if (null != this.parent.name) this.writer.append (NL);
    }

    /**
     * Left-justifies one space in a field as wide as the depth, giving one space per level: depth
     * 2 yields two spaces, and top-level elements at depth 0 get none.
     */
    private String pad () {
        if (this.depth <= 0) return "";

        return String.format ("%1$-" + this.depth + "s", " ");
    }

    /**
     * A null value renders as an empty quoted string; otherwise the five XML special characters
     * are replaced by their entities.
     */
    private String renderAttrVal (String val) {
        if (null == val) return "\"\"";
            
        StringBuilder bldr = new StringBuilder (val.length () + 16);
        bldr.append ("\"");
        for (char ch : val.toCharArray ()) appendEscaped (bldr, ch);
        bldr.append ("\"");

        return bldr.toString ();
    }

    private void appendEscaped (StringBuilder bldr, char ch) {
        switch (ch) {
        case '>':
            bldr.append ("&gt;");
            break;
        case '<':
            bldr.append ("&lt;");
            break;
        case '&':
            bldr.append ("&amp;");
            break;
        case '"':
            bldr.append ("&quot;");
            break;
        case '\'':
            bldr.append ("&apos;");
            break;
        default:
            bldr.append (ch);
        }
    }

    private void nullCheck (Object maybeNull, String message) {
        if (null == maybeNull) throw new NullPointerException (message);
    }
}
