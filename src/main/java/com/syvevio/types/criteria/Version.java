/*
 * Holds a version as three ints and a never-null qualifier, read from text by parseVersion and
 * written back by toString and toShortString. compareTo orders by major, minor, micro and then
 * qualifier, and equals and hashCode use the same four fields, so equal versions compare as 0 and
 * hash alike. intern returns one shared instance per equal value from a weak Guava interner, which
 * the constants use.
 */
package com.syvevio.types.criteria;

import java.io.Serializable;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * An OSGi style version: major, minor and micro numbers and a qualifier, ordered in that sequence.
 * <p/>
 * Values are immutable and Threadsafe.
 */
public class Version implements Serializable, Comparable<Version> {
    private static final long serialVersionUID = 1L;

    /**
     * A weak interner lets the garbage collector drop interned versions no longer referenced
     * elsewhere.
     */
    private static final Interner<Version> INTERNER = Interners.newWeakInterner();

    /**
     * Declared after INTERNER because static fields initialise in textual order; interning before
     * INTERNER is set would throw NullPointerException.
     */
    public static final Version DEFAULT_VERSION = new Version(0, 0, 0, "").intern();
    /**
     * The same instance as DEFAULT_VERSION, not a second copy.
     */
    public static final Version ZERO_VERSION = DEFAULT_VERSION;
    /** Above every other version. */
    public static final Version INFINITE_VERSION =
        new Version(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, "").intern();

    private final int major;
    private final int minor;
    private final int micro;
    private final String qualifier;

    public Version(int major, int minor, int micro, String qualifier) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        // A null qualifier is stored as "", so compareTo, hashCode and toString never meet null.
        this.qualifier = qualifier == null ? "" : qualifier;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMicro() {
        return micro;
    }

    public String getQualifier() {
        return qualifier;
    }

    /**
     * Parses "major[.minor[.micro[.qualifier]]]". A null or empty string gives DEFAULT_VERSION.
     */
    public static Version parseVersion(String str) throws FormatException {
        if (str == null || str.trim().isEmpty()) {
            return DEFAULT_VERSION;
        }
        // Limit 4 keeps further dots inside the qualifier, where the qualifier check rejects them:
        // "1.2.3.a.b" fails, while "1.2" leaves micro at 0 from the zero-filled array.
        String[] parts = str.trim().split("\\.", 4);
        int[] nums = new int[3];
        for (int i = 0; i < parts.length && i < 3; i++) {
            // A positive split limit keeps trailing empty pieces, so "1." yields an empty second
            // piece that fails this check, as do "-1" and "1..2".
            if (!parts[i].matches("[0-9]+")) {
                throw new FormatException("Illegal version: " + str);
            }
            // Digit runs beyond int range, e.g. "99999999999", still fail here.
            try {
                nums[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new FormatException("Illegal version: " + str, e);
            }
        }
        String qualifier = parts.length == 4 ? parts[3] : "";
        if (parts.length == 4 && !qualifier.matches("[A-Za-z0-9_-]+")) {
            throw new FormatException("Illegal version qualifier: " + str);
        }
        // Non-empty input gives a new instance that is not interned.
        return new Version(nums[0], nums[1], nums[2], qualifier);
    }

    public Version intern() {
        return INTERNER.intern(this);
    }

    /**
     * @return the range [this, this]
     */
    public VersionRange asRange() {
        return new VersionRange(false, this, this, false);
    }

    public int compareTo(Version that) {
        int c = Integer.compare(major, that.major);
        if (c == 0) {
            c = Integer.compare(minor, that.minor);
        }
        if (c == 0) {
            c = Integer.compare(micro, that.micro);
        }
        // String.compareTo is case-sensitive and puts "" first, so 1.0.0 sorts before 1.0.0.x and
        // 1.0.0.B before 1.0.0.a.
        return c != 0 ? c : qualifier.compareTo(that.qualifier);
    }

    @Override
    public int hashCode() {
        // The int arithmetic may overflow and wrap, which does not affect hashing.
        return ((major * 31 + minor) * 31 + micro) * 31 + qualifier.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Version))
            return false;
        // Equality is defined by compareTo, so it agrees with the ordering.
        return compareTo((Version) obj) == 0;
    }

    /**
     * @return the canonical form, e.g. "1.2.0" or "1.2.0.q"
     */
    @Override
    public String toString() {
        String str = major + "." + minor + "." + micro;
        return qualifier.isEmpty() ? str : str + "." + qualifier;
    }

    /**
     * @return the version without trailing zero components, e.g. "1.2" for 1.2.0
     */
    public String toShortString() {
        if (!qualifier.isEmpty()) {
            return toString();
        }
        // A non-zero micro keeps all three numbers: 1.0.3 gives "1.0.3", while 1.0.0 gives "1".
        if (micro != 0) {
            return major + "." + minor + "." + micro;
        }
        return minor != 0 ? major + "." + minor : String.valueOf(major);
    }
}
