package com.syvevio.types.criteria;

/**
 * Represents a qualified (categorized), possibly dot-delimited name.
 * <p/>
 * The category (which may be null) designates the context in which a name is interpreted. Categories are free-form and
 * have no specific meaning. However a system should come up with a set of agreed categories and their interpretation in
 * order for consumers of this data to make sense.
 * <p/>
 * Values are immutable and Threadsafe.
 */
public class QName extends ADQName {
    private static final long serialVersionUID = 1L;

    public QName(String category, String name) {
        super(collapse(category, name));
    }

    /**
     * A null category gives a one-element array, which ADQName reads as a name with no category.
     */
    private static String[] collapse(String category, String name) {
        if (category == null) {
            return new String[] { name };
        }
        return new String[] { category, name };
    }

    /**
     * Parse a name from a dot-delimited name, possibly with a category prefix
     */
    public static QName parse(String nameStr) throws FormatException {
        String[] categoryThenName = NameUtil.splitCategoryName(nameStr);
        String category = categoryThenName[0];
        String name = categoryThenName[1];
        QName qname = new QName(category, name);
        // Keeps the input text as the string form, so "a/b/c" stays a two-part name that still
        // prints as "a/b/c".
        qname.setStringForm(nameStr);
        return qname;
    }

}
