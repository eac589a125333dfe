/*
 * Models a set of versions between a floor and a ceiling, where each end is either included or
 * excluded, and answers membership, subset and intersection questions about it. parseVersionRange
 * builds a range from interval text or from a bare version. toCanonicalString, toShortString and
 * toLDAPString turn a range back into text or into an LDAP filter. Ordering, equality and hashing
 * are all computed from the same four fields. intern hands out one shared instance per equal range
 * through a weak interner; both constants and every non-empty intersect result come from it.
 */
package com.syvevio.types.criteria;

import java.io.Serializable;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * An OSGi style version range: a floor and a ceiling, each either open (excluded) or closed (included).
 * <p/>
 * Values are immutable and Threadsafe.
 */
public class VersionRange implements Serializable, Comparable<VersionRange> {
    private static final long serialVersionUID = 1L;

    /**
     * Holds one canonical instance per distinct range, looked up through equals and hashCode, so
     * those two must keep agreeing. Being weak, it lets a canonical range be collected once
     * nothing else refers to it.
     */
    private static final Interner<VersionRange> INTERNER = Interners.newWeakInterner();

    /** Every version: [0.0.0, INFINITE_VERSION) */
    public static final VersionRange ANY_VERSION =
        new VersionRange(false, Version.ZERO_VERSION, Version.INFINITE_VERSION, true).intern();
    /** Contains no version at all. */
    public static final VersionRange NO_VERSION =
        new VersionRange(true, Version.ZERO_VERSION, Version.ZERO_VERSION, true).intern();

    private final boolean openFloor;
    private final Version floor;
    private final Version ceiling;
    private final boolean openCeiling;

    /**
     * Neither null nor bound order is checked here: a floor above the ceiling yields a range that
     * isEmpty reports as empty.
     */
    public VersionRange(boolean openFloor, Version floor, Version ceiling, boolean openCeiling) {
        this.openFloor = openFloor;
        this.floor = floor;
        this.ceiling = ceiling;
        this.openCeiling = openCeiling;
    }

    public Version getFloor() {
        return floor;
    }

    public Version getCeiling() {
        return ceiling;
    }

    public boolean isOpenFloor() {
        return openFloor;
    }

    public boolean isOpenCeiling() {
        return openCeiling;
    }

    /**
     * Parses "[a,b)", "(a,b]" and the like, or a bare version "v" meaning [v, INFINITE_VERSION).
     */
    public static VersionRange parseVersionRange(String str) throws FormatException {
        if (str == null) {
            throw new FormatException("Null version range");
        }
        String s = str.trim();
        if (s.isEmpty()) {
            throw new FormatException("Empty version range");
        }
        char first = s.charAt(0);
        if (first != '[' && first != '(') {
            // A bare version becomes a closed floor with an open infinite ceiling, so "1.2" reads
            // as [1.2, INFINITE_VERSION).
            return new VersionRange(false, Version.parseVersion(s), Version.INFINITE_VERSION, true);
        }
        char last = s.charAt(s.length() - 1);
        // Only the first comma splits the text; any later comma stays in the ceiling text and is
        // left to Version.parseVersion.
        int comma = s.indexOf(',');
        if ((last != ']' && last != ')') || comma < 0) {
            throw new FormatException("Illegal version range: " + str);
        }
        // For "[1.0, 2.0)" this gives floor "1.0" and ceiling "2.0", a closed floor because the
        // first char is '[', and an open ceiling because the last is ')'.
        String floorStr = s.substring(1, comma).trim();
        String ceilingStr = s.substring(comma + 1, s.length() - 1).trim();
        if (floorStr.isEmpty() || ceilingStr.isEmpty()) {
            throw new FormatException("Illegal version range: " + str);
        }
        return new VersionRange(first == '(', Version.parseVersion(floorStr), Version.parseVersion(ceilingStr), last == ')');
    }

    public boolean isEmpty() {
        int c = floor.compareTo(ceiling);
        // Equal bounds hold a version only when both ends are closed: [1,1] holds exactly 1, while
        // [1,1) and (1,1] hold nothing.
        return c > 0 || (c == 0 && (openFloor || openCeiling));
    }

    public boolean contains(Version v) {
        int f = v.compareTo(floor);
        int c = v.compareTo(ceiling);
        // Each end is checked strictly when open. For v = 2.0 in [1.0,2.0): f > 0 passes, but c ==
        // 0 fails against the open ceiling, so the result is false.
        return (openFloor ? f > 0 : f >= 0) && (openCeiling ? c < 0 : c <= 0);
    }

    /**
     * @return true if every version in the given range is in this one
     */
    public boolean contains(VersionRange that) {
        // An empty range is a subset of every range, NO_VERSION included, whatever its bound
        // values are.
        if (that.isEmpty()) {
            return true;
        }
        int f = that.floor.compareTo(floor);
        int c = that.ceiling.compareTo(ceiling);
        // At equal floors, that floor fits only if this floor is closed or that floor is open too.
        // For this (1,..) against that [1,..), version 1 is in that range but not in this one, so
        // the result is false.
        boolean floorIn = f > 0 || (f == 0 && (!openFloor || that.openFloor));
        boolean ceilingIn = c < 0 || (c == 0 && (!openCeiling || that.openCeiling));
        return floorIn && ceilingIn;
    }

    /**
     * @return the versions in both ranges, NO_VERSION if there are none
     */
    public VersionRange intersect(VersionRange that) {
        // Takes the higher floor and the lower ceiling; on a tie the open flag wins because it
        // excludes more. For example [1,3) ∩ (1,2] gives (1,2].
        int f = floor.compareTo(that.floor);
        int c = ceiling.compareTo(that.ceiling);
        Version newFloor = f >= 0 ? floor : that.floor;
        boolean newOpenFloor = f > 0 ? openFloor : f < 0 ? that.openFloor : openFloor || that.openFloor;
        Version newCeiling = c <= 0 ? ceiling : that.ceiling;
        boolean newOpenCeiling = c < 0 ? openCeiling : c > 0 ? that.openCeiling : openCeiling || that.openCeiling;
        VersionRange range = new VersionRange(newOpenFloor, newFloor, newCeiling, newOpenCeiling);
        // Collapsing every empty result to NO_VERSION makes, for instance, (2,2) and [3,1] come
        // back equal to NO_VERSION, which they would not be under compareTo.
        return range.isEmpty() ? NO_VERSION : range.intern();
    }

    /**
     * The first equal range passed in becomes the canonical one, and later equal ranges get that
     * same instance back.
     */
    public VersionRange intern() {
        return INTERNER.intern(this);
    }

    /**
     * Orders by floor, then ceiling; 0 only for equal ranges.
     */
    public int compareTo(VersionRange that) {
        int c = floor.compareTo(that.floor);
        if (c == 0) {
            // Boolean.compare puts a closed floor (false) before an open one at the same version.
            c = Boolean.compare(openFloor, that.openFloor);
        }
        if (c == 0) {
            c = ceiling.compareTo(that.ceiling);
        }
        // The arguments are swapped, so at the same ceiling an open ceiling sorts before a closed
        // one. Combined with the floor order, the smaller range comes first.
        return c != 0 ? c : Boolean.compare(that.openCeiling, openCeiling);
    }

    @Override
    public int hashCode() {
        // Multiplying by 4 frees the two low bits for the flags: open floor adds 2 and open
        // ceiling adds 1, so [a,b) adds 1.
        return (floor.hashCode() * 31 + ceiling.hashCode()) * 4 + (openFloor ? 2 : 0) + (openCeiling ? 1 : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof VersionRange))
            return false;
        // Equal exactly when floor, ceiling and both flags match, the same fields hashCode uses.
        return compareTo((VersionRange) obj) == 0;
    }

    /**
     * @return the range in interval notation, e.g. "[1.0.0,2.0.0)", which parseVersionRange reads back
     */
    public String toCanonicalString() {
        return (openFloor ? "(" : "[") + floor + "," + ceiling + (openCeiling ? ")" : "]");
    }

    @Override
    public String toString() {
        return toCanonicalString();
    }

    /**
     * @return a short form: the floor alone for a range with no ceiling, otherwise the interval with short versions
     */
    public String toShortString() {
        // A closed floor with an infinite ceiling is exactly what a bare version parses to, so the
        // floor alone is printed. An open floor keeps the interval form, with "*" standing for the
        // ceiling.
        if (!openFloor && Version.INFINITE_VERSION.equals(ceiling)) {
            return floor.toShortString();
        }
        String ceilingStr = Version.INFINITE_VERSION.equals(ceiling) ? "*" : ceiling.toShortString();
        return (openFloor ? "(" : "[") + floor.toShortString() + "," + ceilingStr + (openCeiling ? ")" : "]");
    }

    /**
     * @return an LDAP filter that accepts the attribute's values within this range
     */
    public String toLDAPString(String attr) {
        // An open floor becomes a negated "<=" term, meaning strictly above the floor.
        String floorTerm = openFloor ? "(!(" + attr + "<=" + floor + "))" : "(" + attr + ">=" + floor + ")";
        // An infinite ceiling needs no upper term, so the floor term alone is the filter.
        if (Version.INFINITE_VERSION.equals(ceiling)) {
            return floorTerm;
        }
        // An open ceiling becomes a negated ">=" term, so [F,C) yields "(&(attr>=F)(!(attr>=C)))".
        String ceilingTerm = openCeiling ? "(!(" + attr + ">=" + ceiling + "))" : "(" + attr + "<=" + ceiling + ")";
        return "(&" + floorTerm + ceilingTerm + ")";
    }
}
