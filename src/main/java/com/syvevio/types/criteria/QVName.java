package com.syvevio.types.criteria;

import java.io.Serializable;

/**
 * Represents a qualified and versioned name
 * <p/>
 * The category (which may be null) designates the context in which a name is interpreted. Categories are free-form and
 * have no specific meaning. However a system should come up with a set of agreed categories and their interpretation in
 * order for consumers of data corresponding to this name to be able to make sense of them.
 * <p/>
 * Values are immutable and Threadsafe.
 */
public class QVName implements Serializable, Comparable<QVName> {
    private static final long serialVersionUID = 1L;

    private final QName name;
    private final Version version;

    /**
     * The name must not be null; a null version means the default version.
     */
    public QVName(QName name, Version version) {
        if (name == null) {
            throw new NullPointerException("QVNames can't have a null name");
        }
        this.name = name;
        // A null version becomes DEFAULT_VERSION; any other version is interned.
        this.version = version != null ? version.intern() : Version.DEFAULT_VERSION;
    }

    public QVName(String category, String name, Version version) {
        this(new QName(category, name), version);
    }

    public QVName(String category, String name) {
        this(new QName(category, name), Version.DEFAULT_VERSION);
    }

    public QVName(String name, Version version) {
        this(null, name, version);
    }

    public QVName(String name) {
        this(null, name, null);
    }

    /**
     * @return a QRName with this name and a range that contains only this name's version
     */
    public QRName asRange() {
        return new QRName(name.getCategory(), name.getName(), version.asRange());
    }

    /**
     * @return the category, or null if it is not set.
     */
    public String getCategory() {
        return name.getCategory();
    }

    /**
     * @return the name (aka artifact-name)
     */
    public String getName() {
        return name.getName();
    }

    /**
     * @return the qualified name component
     */
    public QName getQName() {
        return name;
    }

    /**
     * @return the version component
     */
    public Version getVersion() {
        return version;
    }

    /**
     * -1 means "not computed yet"; a real hash of -1 is simply recomputed.
     */
    int hashcode = -1;

    @Override
    public int hashCode()
    {
        if (hashcode == -1) {
            hashcode = 93 * toString().hashCode();
        }
        return hashcode;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        QVName other = (QVName) obj;
        // Equality goes by the string form, which always includes the version.
        return toString().equals(other.toString());
    }

    /**
     * Orders by name components first, then by version.
     */
    public int compareTo(QVName that) {
        int nameComp = name.compareTo(that.name);
        if (nameComp != 0) {
            return nameComp;
        }
        return version.compareTo(that.version);
    }

    private String stringForm = null;

    /**
     * Prints a string representation of this name. Always delimits the version from the rest of the name with a ':'.
     */
    public String toString() {
        if (stringForm == null) {
            // Always appends ":" and the version, even the default one.
            stringForm = name + ":" + version;
        }
        return stringForm;
    }

    private String shortForm = null;
    
    /**
     * Prints a string representation of this name.  If the version is default, the version
     * and ":" are dropped completely.
     */
    public String toShortString() {
        if (shortForm == null) {
            // The default version is left out, so "a" prints without ":".
            if (Version.DEFAULT_VERSION.equals(version)) {
                shortForm = name.toString();
            } else {
                shortForm = name + ":" + version.toShortString();
            }
        }
        return shortForm;
    }

    /**
     * Parse a name from string with an optional version after a delimiting colon. e.g:
     * <p/>
     * org.example.util.ServerBootstrapper:4.1.1
     * <p/>
     * with a category: my.category/org.example.util.ServerBootstrapper 
     * 
     * @throws FormatException
     *             as appropriate
     */
    public static QVName parse(String qvnameStr) throws FormatException {
        // At most one colon is allowed; "a:b:c" throws FormatException.
        String[] qNameThenVersion = qvnameStr.split(":");
        Version version;
        String qnameStr;
        if (qNameThenVersion.length == 1) {
            version = Version.DEFAULT_VERSION;
            qnameStr = qNameThenVersion[0];
        } else if (qNameThenVersion.length == 2) {
            qnameStr = qNameThenVersion[0];
            version = Version.parseVersion(qNameThenVersion[1]);
        } else {
            throw new FormatException("Illegal QVName format: " + qvnameStr);
        }
        // The category is split off at the first slash, and the input text is kept as the name's
        // string form.
        QName name = QName.parse(qnameStr);
        return new QVName(name, version);
    }

}
