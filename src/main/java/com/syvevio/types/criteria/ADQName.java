package com.syvevio.types.criteria;

import java.io.Serializable;

/**
 * Represents a slash-delimited name in some category. This is a free-standing class
 * used as a base for the more specialized classes. Values are Threadsafe.
 */
public class ADQName implements Comparable<ADQName>, Serializable
{
    private static final long serialVersionUID = 1L;

    private String[] names = new String[0];

    /**
     * At least one name is required, and none may be null. The given array is stored as-is.
     */
    public ADQName(String... names) {
        if (names == null) {
            throw new NullPointerException("names cannot be null");
        }
        if (names.length == 0) {
            throw new IllegalStateException("at least one name must be provided");
        }
        for (String name : names) {
            if (name == null) {
                throw new NullPointerException("null name in names array");
            }
        }
        this.names = names;
    }

    /**
     * @param stringForm must be equivalent to what toString() on obj would return.
     */
    private static ADQName toName(String stringForm, String... names) {
        ADQName name = new ADQName(names);
        if (stringForm != null) {
            name.stringForm = stringForm;
        }
        return name;
    }

    /**
     * @return the category, or null if it is not set.
     */
    public String getCategory() {
        // A single component is a name with no category. With two or more, names[0] is the
        // category and names[1] the name; later components are ignored here.
        if (names.length == 1) {
            return null;
        }
        return names[0];
    }

    /**
     * @return the class-name (or just name, if not a class)
     */
    public String getName() {
        if (names.length == 1) {
            return names[0];
        }
        return names[1];
    }

    /**
     * -1 means "not computed yet". A real hash of -1 is just recomputed, with the same result.
     */
    int hashCode = -1;

    @Override
    public int hashCode() {
        if (hashCode == -1) {
            // Hash and equality both derive from the slash-joined string form, so they stay
            // consistent.
            hashCode = 91 * toString().hashCode();
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ADQName other = (ADQName) obj;
        if (!toString().equals(other.toString()))
            return false;
        return true;
    }

    /**
     * Compares component by component, then the shorter sorts first: ["a"] comes before ["a","b"].
     */
    public int compareTo(ADQName that) {
        for (int i = 0; i < names.length && i < that.names.length; i++) {
            int cmp = names[i].compareTo(that.names[i]);
            if (cmp != 0) {
                return cmp;
            }
        }
        return names.length - that.names.length;
    }

    private String stringForm = null;

    @Override
    public String toString() {
        if (stringForm == null) {
            StringBuilder bldr = new StringBuilder(names.length * 6);
            for (int i = 0; i < names.length; i++) {
                bldr.append(names[i]);
                if (i < names.length - 1) {
                    bldr.append("/");
                }
            }
            stringForm = bldr.toString();
        }
        return stringForm;
    }

    /**
     * Parse a name from a slash-delimited name.
     */
    public static ADQName parse(String nameStr) throws FormatException {
        // Only input made of slashes alone, such as "/", splits to zero parts. Trailing empty
        // parts are dropped by split.
        String[] names = nameStr.split("/");
        if (names.length == 0) {
            throw new FormatException("empty names are not allowed");
        }
        // The string form is built from the parts, so "a/b/" equals the name built from a and b.
        return toName(null, names);
    }

    /**
     * Must match what toString would build, because equals and hashCode compare this string.
     */
    protected void setStringForm(String stringForm) {
        this.stringForm = stringForm;
    }
}
