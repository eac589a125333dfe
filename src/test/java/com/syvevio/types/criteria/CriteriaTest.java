/*
 * Tests the version, version range and qualified name types: parsing, short and canonical
 * printing, ordering, range intersection and containment, LDAP rendering, and wildcard name
 * matching. v and r are short wrappers over the two parsers.
 */
package com.syvevio.types.criteria;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class CriteriaTest {

    private static Version v(String s) throws FormatException {
        return Version.parseVersion(s);
    }

    private static VersionRange r(String s) throws FormatException {
        return VersionRange.parseVersionRange(s);
    }

    @Test
    void versionsRangesAndNames() throws Exception {
        assertTrue(QRName.parse("c/foo:[1.0,2.0)").matches(QVName.parse("c/foo:1.5")));
        assertThrows(FormatException.class, () -> Version.parseVersion("1.x"));
        // Versions order by number, not by text: 1.10 sorts after 1.9, so it is last.
        TreeSet<QVName> names = new TreeSet<>(List.of(QVName.parse("c/foo:1.10"), QVName.parse("c/foo:1.9")));
        assertEquals("c/foo:1.10.0", names.last().toString());
        assertEquals("c/foo:1.10", names.last().toShortString());

        // BundleKey takes an OSGi framework Version with qualifier q, and asRange covers only that
        // exact version.
        BundleKey key = new BundleKey("b", new org.osgi.framework.Version("1.2.3.q"));
        assertEquals(v("1.2.3.q"), key.getVersion());
        assertEquals(new org.osgi.framework.Version(1, 2, 3, "q"), key.getOSGiVersion());
        assertEquals("b:1.2.3.q", key.toString());
        assertTrue(key.asRange().matches(key));
        assertFalse(key.asRange().matches(QVName.parse("b:1.2.3.r")));

        // The suffix l makes a Long, so "5l" gives 5L and prints back as "n=5l". "1.5L" is not an
        // integer, so it stays a String, and an int array prints as its values joined by spaces in
        // single quotes.
        TypedProperty p = TypedProperty.parse("n=5l");
        assertEquals(5L, p.getValue());
        assertEquals("n=5l", p.toString());
        assertEquals(p, TypedProperty.parse(p.toString()));
        assertEquals("1.5L", TypedProperty.parse("n=1.5L").getValue());
        assertEquals("n='1 2'", new TypedProperty("n", new int[] { 1, 2 }).toString());
    }

    @Test
    void versionParsingPrintingAndOrder() throws Exception {
        // Missing parts become 0 with an empty qualifier, and surrounding spaces are trimmed.
        assertEquals(new Version(1, 0, 0, ""), v("1"));
        assertEquals(new Version(1, 2, 0, ""), v(" 1.2 "));
        assertEquals(new Version(1, 2, 3, "q-1_x"), v("1.2.3.q-1_x"));
        // Null and blank text both return the shared DEFAULT_VERSION instance.
        assertSame(Version.DEFAULT_VERSION, v(null));
        assertSame(Version.DEFAULT_VERSION, v(" "));
        // Rejected inputs: letters, an empty or trailing part, a minus sign, a qualifier with a
        // space or colon, a number beyond int range, and a comma.
        for (String bad : new String[] { "a", "1.", "1..2", "-1", "1.2.3.", "1.2.3.q r", "1.2.3.q:r", "99999999999", "1,2" }) {
            assertThrows(FormatException.class, () -> Version.parseVersion(bad), bad);
        }
        assertEquals("1.2.0", v("1.2").toString());
        // The short form drops trailing zero parts, but keeps every part when a qualifier is
        // present, as in 1.0.3.q.
        assertEquals("1.2", v("1.2.0").toShortString());
        assertEquals("1", v("1.0").toShortString());
        assertEquals("1.0.3.q", v("1.0.3.q").toShortString());
        assertEquals(v("1.0.3.q"), v(v("1.0.3.q").toString()));

        // An empty qualifier sorts before any other, qualifiers compare as text (b after a), and
        // 1.2.10 is below 1.3.
        assertTrue(v("1.0.0").compareTo(v("1.0.0.a")) < 0);
        assertTrue(v("1.0.0.b").compareTo(v("1.0.0.a")) > 0);
        assertTrue(v("1.2.10").compareTo(v("1.3")) < 0);
        assertTrue(v("99999.0").compareTo(Version.INFINITE_VERSION) < 0);
        assertEquals(Version.ZERO_VERSION, v("0.0.0"));
        // In the constructor the first flag marks the minimum as excluded and the last marks the
        // maximum as excluded, so false, 2, 2, false is [2,2].
        assertEquals(new VersionRange(false, v("2"), v("2"), false), v("2").asRange());
        // intern returns one shared instance for equal versions, so 3.1 and 3.1.0 give the same
        // object.
        assertSame(v("3.1").intern(), v("3.1.0").intern());
    }

    @Test
    void rangeEdgesAndBareVersion() throws Exception {
        VersionRange closedOpen = r("[1.0,2.0)");
        assertTrue(closedOpen.contains(v("1.0")));
        // A qualified version lies just above its base, so 1.9.9.z is still below 2.0.
        assertTrue(closedOpen.contains(v("1.9.9.z")));
        assertFalse(closedOpen.contains(v("2.0")));
        assertFalse(closedOpen.contains(v("0.9")));
        VersionRange openClosed = r(" ( 1.0 , 2.0 ] ");
        assertFalse(openClosed.contains(v("1.0")));
        // 1.0.0.a is above 1.0, so it is inside the open lower end, while 2.0.0.a is above 2.0 and
        // outside the closed upper end.
        assertTrue(openClosed.contains(v("1.0.0.a")));
        assertTrue(openClosed.contains(v("2.0")));
        assertFalse(openClosed.contains(v("2.0.0.a")));

        VersionRange bare = r("1.5");
        // A bare version is a minimum: it is included, up to an excluded infinite maximum.
        assertEquals(new VersionRange(false, v("1.5"), Version.INFINITE_VERSION, true), bare);
        assertTrue(bare.contains(v("1.5")) && bare.contains(v("100")));
        assertFalse(bare.contains(v("1.4.9")));

        assertEquals(new VersionRange(false, Version.ZERO_VERSION, Version.INFINITE_VERSION, true), VersionRange.ANY_VERSION);
        assertTrue(VersionRange.ANY_VERSION.contains(Version.DEFAULT_VERSION));
        // NO_VERSION contains no version at all, not even zero.
        assertFalse(VersionRange.NO_VERSION.contains(Version.ZERO_VERSION));

        // Unlike Version.parseVersion, null and empty text fail here instead of giving a default.
        for (String bad : new String[] { null, "", "[1.0,2.0", "[1.0)", "[,2.0)", "(1.0,]", "[1.0,x)", "[1.0,2.0,3.0)", "1.x" }) {
            assertThrows(FormatException.class, () -> VersionRange.parseVersionRange(bad), bad);
        }
    }

    @Test
    void intersectSubsetAndOrder() throws Exception {
        // Intersection keeps the larger minimum with its openness and the smaller maximum with its
        // openness: [1,3) and (2,4] give (2,3). Ranges that share only an excluded end, or do not
        // overlap, give the shared NO_VERSION instance.
        assertEquals(r("(2,3)"), r("[1,3)").intersect(r("(2,4]")));
        assertEquals(r("[2,2]"), r("[1,2]").intersect(r("[2,3)")));
        assertEquals(r("(1,2)"), r("[1,2)").intersect(r("(1,2]")));
        assertSame(VersionRange.NO_VERSION, r("[1,2)").intersect(r("[2,3)")));
        assertSame(VersionRange.NO_VERSION, r("[1,2)").intersect(r("[3,4)")));
        assertEquals(r("[1,2)"), VersionRange.ANY_VERSION.intersect(r("[1,2)")));

        // Containment respects which ends are open: [1,3) contains (1,3) but not [1,3], and (1,3)
        // does not contain [1,2).
        assertTrue(r("[1,3)").contains(r("[1,2]")));
        assertTrue(r("[1,3)").contains(r("(1,3)")));
        assertFalse(r("[1,3)").contains(r("[1,3]")));
        assertFalse(r("(1,3)").contains(r("[1,2)")));
        assertFalse(r("[1,3)").contains(r("[0,2)")));
        assertTrue(VersionRange.ANY_VERSION.contains(r("5")));
        // Every range contains NO_VERSION, while NO_VERSION contains not even a single-version
        // range.
        assertTrue(r("[1,2)").contains(VersionRange.NO_VERSION));
        assertFalse(VersionRange.NO_VERSION.contains(v("0").asRange()));

        // All five ranges differ only in their ends or maximum, so all are kept, and [1,2) sorts
        // first.
        TreeSet<VersionRange> set = new TreeSet<>(List.of(r("[1,2]"), r("[1,2)"), r("(1,2]"), r("(1,2)"), r("[1,3)")));
        assertEquals(5, set.size());
        assertEquals(r("[1,2)"), set.first());
        // Comparison and hashing ignore how the versions are spelled, so 1 and 1.0.0 are the same.
        assertEquals(0, r("[1,2)").compareTo(r("[1.0.0,2.0.0)")));
        assertEquals(r("[1,2)").hashCode(), r("[1.0,2.0.0)").hashCode());
        assertNotEquals(r("[1,2)"), r("[1,2]"));
    }

    @Test
    void canonicalShortAndLdapForms() throws Exception {
        VersionRange range = r("[1.0,2.0)");
        // The canonical form prints full versions and parses back to an equal range, and toString
        // gives the same text.
        assertEquals("[1.0.0,2.0.0)", range.toCanonicalString());
        assertEquals(range, r(range.toCanonicalString()));
        assertEquals(VersionRange.ANY_VERSION, r(VersionRange.ANY_VERSION.toCanonicalString()));
        assertEquals(range.toCanonicalString(), range.toString());
        assertEquals("[1,2)", range.toShortString());
        // A bare range prints as just its version in short form.
        assertEquals("1.5", r("1.5").toShortString());

        // A closed minimum gives (a>=min), an open one gives (!(a<=min)), a closed maximum gives
        // (a<=max) and an open one gives (!(a>=max)). An infinite maximum is left out, so only one
        // clause remains.
        assertEquals("(&(a>=1.0.0)(!(a>=2.0.0)))", range.toLDAPString("a"));
        assertEquals("(&(!(a<=1.0.0))(a<=2.0.0))", r("(1,2]").toLDAPString("a"));
        assertEquals("(a>=1.0.0)", r("1").toLDAPString("a"));
        assertEquals("(a>=0.0.0)", VersionRange.ANY_VERSION.toLDAPString("a"));
    }

    @Test
    void qrnameWildcardsAndRanges() throws Exception {
        QVName bar = QVName.parse("c/org.foo.bar:1.5");
        // Wildcards at the start, the end or both match, and a name with no category matches any
        // category. A star between other characters, as in org.f*o.bar, does not match, and a
        // plain prefix without a star does not match either.
        assertTrue(QRName.parse("c/org.foo.*").matches(bar));
        assertTrue(QRName.parse("c/*.bar").matches(bar));
        assertTrue(QRName.parse("c/*foo*").matches(bar));
        assertTrue(QRName.parse("*/org.foo.bar:[1.5,1.5]").matches(bar));
        assertTrue(QRName.parse("org.foo.bar").matches(bar));
        assertTrue(QRName.parse("*").matches(bar));
        assertFalse(QRName.parse("c/org.fo").matches(bar));
        assertFalse(QRName.parse("c/org.f*o.bar").matches(bar));
        assertFalse(QRName.parse("d/org.foo.*").matches(bar));
        assertFalse(QRName.parse("c/org.foo.bar:(1.5,2)").matches(bar));
        assertFalse(QRName.MATCH_NOTHING_NAME.matches(bar));
        // A name with no category does not match the category c.
        assertFalse(QRName.parse("c/*").matches(QVName.parse("org.foo.bar:1.5")));

        assertEquals(QRName.parse("*/*"), QRName.MATCH_ALL_NAME);
        assertEquals("*", QRName.parse("*/*").toShortString());
        assertEquals("c/foo", QRName.parse("c/foo").toShortString());
        assertEquals("c/foo:[1,2)", QRName.parse("c/foo:[1.0,2.0)").toShortString());
        assertEquals(QRName.parse("c/foo:1"), QRName.parse(QRName.parse("c/foo:1").toString()));
        assertNotEquals(QRName.parse("c/foo:1"), QRName.parse("c/foo:2"));
        // A name with only a category sorts before a name in that category.
        assertTrue(QRName.fromCategory("c").compareTo(QRName.parse("c/foo")) < 0);

        // ADQName accepts a trailing slash, but a bare "/" is rejected.
        assertEquals(new ADQName("a", "b"), ADQName.parse("a/b/"));
        assertEquals(new ADQName("a", "b").hashCode(), ADQName.parse("a/b/").hashCode());
    }

    @Test
    void nameParseErrors() {
        // QVName rejects a second colon, a bad version and any range, while QRName rejects text
        // after a range, an unclosed range and a bad version inside one.
        for (String bad : new String[] { "a:1:2", "a:1.x", "c/a:[1,2)" }) {
            assertThrows(FormatException.class, () -> QVName.parse(bad), bad);
        }
        for (String bad : new String[] { "a:[1,2):x", "a:[1,2", "a:(1.x,2)" }) {
            assertThrows(FormatException.class, () -> QRName.parse(bad), bad);
        }
        assertThrows(FormatException.class, () -> ADQName.parse("/"));
    }
}
