/*
 * Drives LDAPParser end to end: it parses filter text and evaluates the result against attribute
 * maps. The tests cover string, numeric, boolean, version and other comparable values, lists and
 * arrays, missing attributes, composite normalisation, escapes and round-tripping through
 * toString. The last test checks the error messages for malformed filters.
 */
package com.syvevio.ldap.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.syvevio.ldap.model.Expressions;
import com.syvevio.ldap.model.LDAPExpr;
import com.syvevio.ldap.model.Ops;
import com.syvevio.ldap.model.SimpleTerm;
import com.syvevio.types.criteria.Version;
import com.syvevio.types.criteria.VersionRange;

class LDAPParserTest
{
    private static boolean eval(String filter, Map<String, ?> attrs) throws LDAPParseException
    {
        return LDAPParser.parseExpression(filter).eval(attrs);
    }

    /**
     * Binds the value to attribute "a", the name every filter in these tests uses.
     */
    private static boolean eval(String filter, Object value) throws LDAPParseException
    {
        return eval(filter, Map.of("a", value));
    }

    @Test
    void parsesAndEvaluatesAgainstAttributes() throws Exception
    {
        LDAPExpr ee = LDAPParser.parseExpression("(&(osgi.ee=JavaSE)(n>=3))");
        // The attribute's Integer sets the type, so "3" is compared as a number: 5 passes and 2
        // fails.
        assertTrue(ee.eval(Map.of("osgi.ee", "JavaSE", "n", 5)));
        assertFalse(ee.eval(Map.of("osgi.ee", "JavaSE", "n", 2)));
        // A Version attribute is compared as a version, so 1.5.0 passes ">=1.0.0" and 0.9.0 does
        // not.
        assertTrue(eval("(bundle-version>=1.0.0)", Map.of("bundle-version", new Version(1, 5, 0, ""))));
        assertFalse(eval("(bundle-version>=1.0.0)", Map.of("bundle-version", new Version(0, 9, 0, ""))));
        assertThrows(LDAPParseException.class, () -> LDAPParser.parseExpression("(a=b"));
    }

    @Test
    void stringOperatorsWildcardsAndApprox() throws Exception
    {
        assertTrue(eval("(a=b)", "b"));
        // Plain equality is case-sensitive.
        assertFalse(eval("(a=b)", "B"));
        assertTrue(eval("(a!=b)", "c"));
        // "!=" also honours wildcards: "bc" matches "b*", so the negated test is false.
        assertFalse(eval("(a!=b*)", "bc"));
        assertTrue(eval("(a>=b)", "b"));
        assertFalse(eval("(a<=b)", "c"));
        assertTrue(eval("(a>b)", "c"));
        assertFalse(eval("(a<b)", "b"));
        assertTrue(eval("(a=x*z)", "xyyz"));
        assertFalse(eval("(a=x*z)", "xzy"));
        // A lone "*" matches any present value, even the empty string.
        assertTrue(eval("(a=*)", ""));
        assertTrue(eval("(a=*o*)", "foo"));
        // Approximate matching ignores case and the length of a whitespace run, but a space cannot
        // vanish, so "foobar" fails.
        assertTrue(eval("(a~=Foo   bar)", "fOO bar"));
        assertFalse(eval("(a~=Foo bar)", "foobar"));
    }

    @Test
    void typedValues() throws Exception
    {
        assertTrue(eval("(a>3)", 4));
        assertFalse(eval("(a<3)", 3L));
        assertTrue(eval("(a<=2.5)", 2.5d));
        assertTrue(eval("(a~=7)", (short) 7));
        // Against a numeric attribute, a match string that is not a number throws
        // NumberFormatException instead of giving false.
        assertThrows(NumberFormatException.class, () -> eval("(a=x)", 1));
        // Boolean matching ignores the case of the match string.
        assertTrue(eval("(a=TRUE)", true));
        assertFalse(eval("(a!=false)", false));
        // A Boolean against a string that is no Boolean satisfies only NEQ.
        assertTrue(eval("(a!=yes)", true));
        assertFalse(eval("(a=yes)", true));
        // Comparables that are neither String nor number are built from the match string.
        assertTrue(eval("(a>=1.50)", new BigDecimal("2")));
        assertTrue(eval("(a<2.0)", new aQute.bnd.version.Version("1.5")));
        Version v15 = new Version(1, 5, 0, "");
        assertTrue(eval("(a=1.5)", v15));
        // 1.5.0 is not greater than 1.5.0.q.
        assertFalse(eval("(a>1.5.0.q)", v15));
        // An unparseable version string gives false rather than an exception, unlike the numeric
        // case above.
        assertFalse(eval("(a>=x.y)", v15));
    }

    @Test
    void versionRangeFiltersBoundTheVersion() throws Exception
    {
        String closed = VersionRange.parseVersionRange("[1.0,2.0]").toLDAPString("v");
        String open = VersionRange.parseVersionRange("(1.0,2.0)").toLDAPString("v");
        // The open floor with an infinite ceiling yields a single negated floor term and no
        // ceiling term.
        String floor = new VersionRange(true, new Version(1, 0, 0, ""), Version.INFINITE_VERSION, true)
                .toLDAPString("v");
        String[] ranges = { closed, open, floor };
        // Rows follow the order in ranges and columns follow versions; the open range excludes
        // both 1.0.0 and 2.0.0.
        boolean[][] expected = {
            // 1.0.0, 1.5.0, 2.0.0, 3.0.0
            { true, true, true, false },
            { false, true, false, false },
            { false, true, true, true } };
        Version[] versions = { new Version(1, 0, 0, ""), new Version(1, 5, 0, ""),
                new Version(2, 0, 0, ""), new Version(3, 0, 0, "") };
        for (int r = 0; r < ranges.length; r++)
        {
            LDAPExpr expr = LDAPParser.parseExpression(ranges[r]);
            for (int i = 0; i < versions.length; i++)
            {
                // The failure message names both the filter and the version.
                assertEquals(expected[r][i], expr.eval(Map.of("v", versions[i])), ranges[r] + " " + versions[i]);
            }
        }
    }

    @Test
    void listsArraysAndMissingAttributes() throws Exception
    {
        // A list matches if any element matches, and null elements are passed over.
        assertTrue(eval("(a=b)", Arrays.asList(null, "x", "b")));
        assertFalse(eval("(a=b)", List.of("x", "y")));
        assertTrue(eval("(a>4)", new Integer[] { 1, 5 }));
        // Nothing in the array is above 4, so the filter fails.
        assertFalse(eval("(a>4)", new Object[] { null, 3 }));
        // A missing attribute fails every simple term, presence and "!=" included, yet a Not
        // around such a term is true.
        assertFalse(eval("(a=*)", Map.of()));
        assertFalse(eval("(a!=b)", Map.of()));
        assertTrue(eval("(!(a=b))", Map.of()));
    }

    @Test
    void compositesAreNormalised() throws Exception
    {
        // Whitespace between tokens is dropped but kept inside the value, and an And with one
        // child collapses to that child.
        LDAPExpr lone = LDAPParser.parseExpression(" ( & ( iname =x y) ) ");
        assertEquals(new SimpleTerm("iname", Ops.EQ, "x y"), lone);
        // A nested Or is flattened to three direct children.
        assertEquals(3, LDAPParser.parseExpression("(|(a=1)(|(b=2)(c=3)))").getChildren().length);
        assertEquals(LDAPParser.parseExpression("(a=1)"), LDAPParser.parseExpression("(!(!(a=1)))"));
        assertSame(Expressions.T, LDAPParser.parseExpression("(&)"));
        assertSame(Expressions.F, LDAPParser.parseExpression("(|)"));
        // "(&)" is T, so negating it gives F.
        assertSame(Expressions.F, LDAPParser.parseExpression("(!(&))"));
        assertSame(Expressions.T, LDAPParser.parseExpression("(|(a=1)(&))"));

        Map<String, Object> attrs = Map.of("a", "1", "b", "2");
        assertTrue(eval("(|(a=0)(b=2))", attrs));
        assertFalse(eval("(|(a=0)(b=0))", attrs));
        assertFalse(eval("(&(a=1)(!(b=2)))", attrs));
        assertTrue(eval("(&(a=1)(!(b=3)))", attrs));
    }

    @Test
    void escapesAndToStringParseBack() throws Exception
    {
        // An escaped "*" stays a literal star, while the trailing unescaped "*" is stored as
        // SimpleTerm.WILDCARD.
        SimpleTerm term = (SimpleTerm) LDAPParser.parseExpression("(a=\\*\\(x\\)\\\\*)");
        assertEquals("*(x)\\" + SimpleTerm.WILDCARD, term.getMatchStr());
        assertTrue(term.eval(Map.of("a", "*(x)\\yz")));
        // The escaped star is literal, so "xy" does not match.
        assertFalse(eval("(a=x\\*)", "xy"));

        String[] filters = { "(&(a=b)(|(c!=d*e)(f~=g))(!(h>=1.0.0))(i<=2)(j>3)(k<4))", "(a=\\*\\(\\))", "(&)" };
        for (String f : filters)
        {
            LDAPExpr expr = LDAPParser.parseExpression(f);
            // toString must reproduce the input exactly, escapes included, and parsing it again
            // must give an equal expression with the same hash.
            assertEquals(f, expr.toString());
            LDAPExpr again = LDAPParser.parseExpression(expr.toString());
            assertEquals(expr, again);
            assertEquals(expr.hashCode(), again.hashCode());
        }
    }

    @Test
    void malformedFiltersThrow()
    {
        String[] bad = { "", "  ", "a=b", "(a=b", "(=b)", "(a b)", "(a~b)", "(a!b)", "(a=b))", "(a=b)(c=d)",
            "(&(a=b)", "(&(a=b)x)", "(a=(b)", "(a=b\\", "(!(a=b)(c=d))", "(!)", "(!a=b)" };
        for (String f : bad)
        {
            LDAPParseException e = assertThrows(LDAPParseException.class, () -> LDAPParser.parseExpression(f), f);
            // Each message must name a position and end with the whole input filter.
            assertTrue(e.getMessage().contains("position") && e.getMessage().endsWith(f), e.getMessage());
        }
    }
}
