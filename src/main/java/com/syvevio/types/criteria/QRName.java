package com.syvevio.types.criteria;

import java.io.Serializable;

/**
 * Represents a qualified name  with optional version range.
 * <p/>
 * The category (which may be null) designates the context in which a name is interpreted. Categories are free-form and
 * have no specific meaning. However a system should come up with a set of agreed categories and their interpretation in
 * order for consumers of data corresponding to this name to be able to make sense of them.
 * <p/>
 * Values are immutable and Threadsafe.
 */
public class QRName implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null category, name and range. The range becomes ANY_VERSION, so this matches every name and
     * version.
     */
    public static final QRName MATCH_ALL_NAME = new QRName(null, null, null);
    
    /** matches nothing (except wildcards) because nothing has the category match.nothing */
    public static final QRName MATCH_NOTHING_NAME = new QRName("match.nothing", "match.nothing", VersionRange.NO_VERSION);
    
    private String category;
    private String name;
    private final VersionRange range;

    /**
     * A "*" category or name is stored as null; a null range means any version.
     */
    public QRName(String category, String name, VersionRange range) {
        // Uses reference comparison. A "*" built at runtime is kept as-is, but isMatch still
        // treats it as a wildcard and format prints it the same.
        this.name = name == "*" ? null : name;
        this.category = category == "*" ? null : category;
        this.range = range == null ? VersionRange.ANY_VERSION : range;
    }

    public QRName(String category, String name) {
        this(category, name, null);
    }

    public QRName(QName name, VersionRange range) {
        this(name.getCategory(), name.getName(), range);
    }
    
    public static QRName fromCategory(String category) {
        return new QRName(category, null, null);    	
    }
    
    public static QRName fromCategory(String category, VersionRange range) {
        return new QRName(category, null, range);    	
    }

    public QRName(String name, VersionRange range) {
        this(null, name, range);
    }

    /**
     * @return the category, or null if it is not set.
     */
    public String getCategory() {
        return category;
    }

    /**
     * @return the name (aka artifact-name)
     */
    public String getName() {
        return name;
    }
    
    /** @return the qualified name component */
    public QName getQName() {
    	return new QName(category, name);
    }

    /** @return the version range component */
    public VersionRange getRange() {
        return range;
    }

    /**
     * @return true if this fully-qualified name is a super-set of the given qvname. Similar to  SQL "like" semantics: a wildcard as the
     *         trailing characters of an attribute means match-any and a wildcard as the leading characters of an attribute means match any.
     *         e.g.
     *         <pre>
     *         say this qrname is "org.foo. * : [1.0, 2.0)"
     *         that qvname is &quot;org.foo.some.class:1.3&quot;
     *         then matches   returns true
     * </pre>
     * 
     */
    public boolean matches(QVName qvName) {
        // Both the category/name pattern and the version range must accept the given name.
        return matches(qvName.getQName()) && range.contains(qvName.getVersion());
    }

    /**
     * A null or "*" pattern matches anything, even a null name. "*.foo" matches a suffix, "org.*"
     * a prefix, "*x*" a substring. A "*" anywhere else only matches by exact equality.
     */
    private boolean isMatch(String pattern, String name) {
        if (pattern == null || "*".equals(pattern)) {
            // pattern matches all names
            return true;
        } else if (name == null) {
            // a null name should only be matched by a null or "*" pattern.
            return false;
        } else if (pattern.equals(name)) {
            // if the pattern exactly matches the name we must be done
            return true;
        } else {
            // Following simple semantics for matching (mostly compatible with SQL wildcards).
            boolean startWC = pattern.startsWith("*");
            boolean endWC = pattern.endsWith("*");
            if (startWC && !endWC) {
                // if starts with wildcard but not ends with wildcard treat prefix as wildcard
                return name.endsWith(pattern.substring(1));
            } else if (!startWC && endWC) {
                // if ends with wildcard but not starts with wildcard treat as postfix wildcard
                return name.startsWith(pattern.substring(0, pattern.length() - 1));
            } else if (startWC && endWC) {
                return name.contains(pattern.substring(1, pattern.length() - 1));
            }
            // no match
            return false;
        }
    }

    /**
     * Checks category and then name; versions are not checked here.
     */
    public boolean matches(QName qName) {
        if (!isMatch(category, qName.getCategory())) {
            return false;
        }

        return isMatch(name, qName.getName());
    }

    /**
     * -1 means "not computed yet"; a real hash of -1 is simply recomputed.
     */
    private int hashcode = -1;

    @Override
    public int hashCode() {
        if (hashcode == -1) {
            // The string form includes the range, so the same pattern with different ranges is
            // neither equal nor hashed alike.
            hashcode = 91 * toString().hashCode();
        }
        return hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        QRName other = (QRName) obj;
        if (!toString().equals(other.toString()))
            return false;
        return true;
    }

    /**
     * Ignores category. Orders by name, a null name as "*", then by range.
     */
    public int compareTo(QRName that) {
        int nameComp = format(name).compareTo(format(that.name));
        if (nameComp != 0) {
            return nameComp;
        }
        return range.compareTo(that.range);
    }

    private String stringForm = null;
	private String shortForm;

    /**
     * Prints a string representation of this name as:
     * <p/>
     * <category "*"/>/<name> :<range>
     */
    @Override
    public String toString() {
        if (stringForm == null) {
            // A null category or name prints as "*", so "*" and null give the same string, hash
            // and equality.
            stringForm = format(category) + "/" + format(name) + ":" + range;
        }
        return stringForm;
    }

    /**
     * Prints a short string representation of this name: "*" for the match-all name, otherwise
     * <category>/<name>:<range>, omitting ":<range>" if the range is ANY_VERSION.
     */
    public String toShortString() {
        if (shortForm == null) {
        	// Equality goes by string form, so any name with null category and name and
        	// ANY_VERSION prints "*".
        	if (MATCH_ALL_NAME.equals(this)) {
        		shortForm = "*";
        	} else {
	            String tmp = format(category) + "/" + format(name);
	            if (VersionRange.ANY_VERSION.equals(range)) {
	            	shortForm = tmp;
	            } else {
	            	shortForm = tmp + ":" + range.toShortString();
	            }
        	}
        }
        return shortForm;
    }
    
    private String format(String str) {
        return str == null ? "*" : str;
    }

    /**
     * Parse a qualified name with optional version range from a string representation, e.g.:
     * <p/>
     * org.example.util.ServerBootstrapper
     * <p/>
     * org.example.util.ServerBootstrapper:[4.1.1,5.1)
     * <p/>
     * with a category: my.category/org.example.util.ServerBootstrapper:[1.0,2.0)
     * 
     * @throws FormatException
     *             as appropriate
     */
    public static QRName parse(String qrnameStr) throws FormatException {
        // Null or "*" returns the shared match-all instance.
        if (qrnameStr == null || qrnameStr.equals("*")) {
            return QRName.MATCH_ALL_NAME;
        }
        // At most one colon is allowed. "a/b:[1.0,2.0)" gives "a/b" and a range; a trailing colon
        // leaves one part and means any version.
        String[] qNameThenVersion = qrnameStr.split(":");
        VersionRange range;
        String qnameStr;
        if (qNameThenVersion.length == 1) {
            range = VersionRange.ANY_VERSION;
            qnameStr = qNameThenVersion[0];
        } else if (qNameThenVersion.length == 2) {
            qnameStr = qNameThenVersion[0];
            range = VersionRange.parseVersionRange(qNameThenVersion[1]);
        } else {
            throw new FormatException("Illegal QRName format: " + qrnameStr);
        }
        String[] categoryThenName = NameUtil.splitCategoryName(qnameStr);
        String category = categoryThenName[0];
        String name = categoryThenName[1];
        return new QRName(category, name, range);
    }

}
