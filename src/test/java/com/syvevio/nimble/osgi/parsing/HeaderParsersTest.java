/*
 * Tests the OSGi header lexer and the header parsers that write into an EndpointBag. The lexer
 * test prints each token as its type followed by its text. Each parser test feeds header text to
 * one or more parsers that share the test's bag. It then digests the bag into a Part through
 * PartHelper and compares one line per requirement and capability.
 */
package com.syvevio.nimble.osgi.parsing;

import static org.junit.jupiter.api.Assertions.*;

import com.syvevio.nimble.core.modelmaker.EndpointBag;
import com.syvevio.nimble.core.modelmaker.PartHelper;
import com.syvevio.nimble.core.types.CapabilityProcessor;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.Version;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HeaderParsersTest {

	/**
	 * JUnit Jupiter makes a new test instance per method by default, so each test starts with an
	 * empty bag, and every parser called in one test adds to that same bag.
	 */
	private final EndpointBag<?> bag = EndpointBag.newAllPurposeBag();

	/**
	 * Writes each token as its type name glued to its text, with a space between tokens; for
	 * example "a;" gives "NAMEa SEMICOLON;". The trim drops the space after the last token.
	 */
	private static String tokens(String header) throws ParseException {
		TokenStream ts = new OSGiHeaderLexer(header).lex();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ts.getSize(); i++)
			b.append(ts.get(i).getType()).append(ts.get(i).getText()).append(' ');
		return b.toString().trim();
	}

	/** The bag's requirements and capabilities as a part digests them, without the part's own builder requirement and self capability. */
	private List<String> digested() throws Exception {
		Part p = new PartHelper(bag).category("t").name("t").digest();
		List<String> out = new ArrayList<>();
		// Index 0 is skipped. Each line is the short name, the LDAP form, the filter map, and " ?"
		// when optional; for example "package/i.c (&) {q=c\"d}".
		for (int i = 1; i < p.getRequirementCount(); i++) {
			Requirement r = p.getRequirement(i);
			out.add(r.getQRName().toShortString() + " " + r.getFilter().getLdap() + " " + r.getFilter().getFilter() + (r.isOptional() ? " ?" : ""));
		}
		// When the category is "t" the || short-circuits, so the part's own capability is not
		// added. Every other capability adds its text plus its mandatory attribute names.
		p.iterate((CapabilityProcessor) (part, c) -> c.getCategory().equals("t") || out.add(c + " " + c.getAttributes().getMandatoryAttrNames()));
		return out;
	}

	@Test
	void lexerTokens() throws Exception {
		// Whitespace between a quoted value and the comma is kept as a WHITESPACE token, ":=" is a
		// single DECL_EQUALS token, and a typed name is split into COLON, NAME and angle-bracket
		// tokens.
		assertEquals("NAMEa STOP. NAMEb SEMICOLON; NAMEx DECL_EQUALS:= PARy SEMICOLON; NAMEq EQUALS= QUOTED\"c\\\"d\" WHITESPACE  COMMA, "
				+ "NAMEn COLON: NAMELong EQUALS= PAR5 SEMICOLON; NAMEl COLON: NAMEList LEFT_ANGLE< NAMEString RIGHT_ANGLE> EQUALS= QUOTED'a,b'",
				tokens("a.b;x:=y;q=\"c\\\"d\" ,n:Long=5;l:List<String>='a,b'"));
		// A leading dot before digits lexes as STOP then PAR. The trailing spaces after the
		// closing quote give no token.
		assertEquals("NAMEa EQUALS= STOP. PAR5 SEMICOLON; NAMEb EQUALS= QUOTED'x\\\\'", tokens("a=.5;b='x\\\\'  "));
		// A null header lexes to an empty stream rather than failing.
		assertTrue(new OSGiHeaderLexer(null).lex().isEmpty());
		// An unexpected character such as '@' raises ParseException, while the malformed inputs
		// below raise IllegalArgumentException: an unterminated quote, a bad escape, a colon with
		// no type, and an unclosed angle bracket.
		assertThrows(ParseException.class, () -> tokens("a;b=@"));
		assertThrows(IllegalArgumentException.class, () -> tokens("a;b=\"open"));
		assertThrows(IllegalArgumentException.class, () -> tokens("a;b=\"x\\yz\""));
		assertThrows(IllegalArgumentException.class, () -> tokens("a;b:"));
		assertThrows(IllegalArgumentException.class, () -> tokens("a;b:List<String=1"));
	}

	@Test
	void exportPackage() throws Exception {
		// Names listed before the first attribute share it: p.a and p.b both get version 1.2 and
		// foo=bar, and p.c after the comma gets neither. The mandatory:=foo directive shows as
		// [foo], and the bundle name and version are added as attributes.
		new ExportParser("bb", Version.parseVersion("2.0"), bag).parse("p.a;p.b;version=1.2;uses:=\"x,y\";mandatory:=foo;foo=bar,p.c");
		assertEquals(List.of("package/p.a:1.2 {bundle-symbolic-name=bb, bundle-version=2.0.0, foo=bar} [foo]",
				"package/p.b:1.2 {bundle-symbolic-name=bb, bundle-version=2.0.0, foo=bar} [foo]",
				"package/p.c {bundle-version=2.0.0, bundle-symbolic-name=bb} []"), digested());
		// A version that cannot be parsed fails the whole export with ParseException.
		assertThrows(ParseException.class, () -> new ExportParser("bb", Version.DEFAULT_VERSION, bag).parse("p.d;version=1.x"));
	}

	@Test
	void importPackage() throws Exception {
		// The version range becomes part of the requirement name, and resolution:=optional gives
		// the trailing " ?". The bundle-version range turns into an LDAP filter while
		// bundle-symbolic-name and z stay attributes, and the escaped quote in q is decoded to
		// c"d.
		new ImportParser(bag).parse("i.a;i.d;version=\"[1,2)\";resolution:=optional;x:=y,"
				+ "i.b;bundle-symbolic-name=bb;bundle-version=\"[1.0,2.0)\";z=1,i.c;q=\"c\\\"d\"");
		assertEquals(List.of("package/i.a:[1,2) (&) {} ?", "package/i.d:[1,2) (&) {} ?",
				"package/i.b (&(bundle-version>=1.0.0)(!(bundle-version>=2.0.0))) {bundle-symbolic-name=bb, z=1}",
				"package/i.c (&) {q=c\"d}"), digested());
		// A range missing its closing bracket raises ParseException.
		assertThrows(ParseException.class, () -> new ImportParser(bag).parse("i.e;version=\"[2,1\""));
	}

	@Test
	void requireBundleAndFragmentHost() throws Exception {
		// Require-Bundle entries become bundle requirements, and each Fragment-Host becomes a
		// fragment capability carrying host and version attributes. With no bundle-version the
		// version defaults to the range 0.0.0 up to an exclusive maximum whose parts are all the
		// int maximum.
		new RequiredBundleParser(bag).parse("r.a;bundle-version=\"[1,2)\";resolution:=optional,r.b;visibility:=reexport");
		new FragmentHostParser(bag).parse("h.b;bundle-version=\"[1,2)\"");
		new FragmentHostParser(bag).parse("h.c");
		assertEquals(List.of("bundle/r.a:[1,2) (&) {} ?", "bundle/r.b (&) {}",
				"fragment/fragment {host=h.b, version=[1,2)} []",
				"fragment/fragment {host=h.c, version=[0.0.0,2147483647.2147483647.2147483647)} []"), digested());
	}

	@Test
	void provideAndRequireCapability() throws Exception {
		// Typed attributes are converted: n:Long gives 5, List<String> splits "a,b" into [a, b],
		// and Version prints as 1.2.0. The entries marked effective:=active (x.y and act) do not
		// appear in the digested list.
		new GenericCapabilityParser(bag).parse("osgi.ee;osgi.ee=JavaSE;n:Long=5;l:List<String>=\"a,b\";v:Version=1.2,x.y;effective:=active");
		new GenericRequirementParser(bag).parse("osgi.ee;filter:=\"(osgi.ee=JavaSE)\",ns;resolution:=optional,act;effective:=active");
		assertEquals(List.of("osgi.generic/osgi.ee (osgi.ee=JavaSE) {}", "osgi.generic/ns (&) {} ?",
				"osgi.generic/osgi.ee {l=[a, b], osgi.ee=JavaSE, n=5, v=1.2.0} []"), digested());
		// The attribute values are stored as Long and Version objects, not as their text.
		assertEquals(5L, bag.getCapabilities().get(0).getAttr("n"));
		assertEquals(Version.parseVersion("1.2"), bag.getCapabilities().get(0).getAttr("v"));
		// An unbalanced filter raises ParseException, while an unknown attribute type raises
		// IllegalArgumentException.
		assertThrows(ParseException.class, () -> new GenericRequirementParser(bag).parse("ns;filter:=\"(a=b\""));
		assertThrows(IllegalArgumentException.class, () -> new GenericCapabilityParser(bag).parse("ns;n:Foo=1"));
	}

	@Test
	void bundleSymbolicName() throws Exception {
		// parse returns an object carrying the symbolic name and also sets the bag's name. The
		// singleton attribute is present only when singleton:= is given, and then holds the string
		// "true".
		assertEquals("s.n", new SymbolicNameParser(bag).parse("s.n;fragment-attachment:=never").getBundleSymbolicName());
		assertEquals("s.n", bag.getName());
		assertFalse(bag.getAttributes().containsKey("singleton"));
		// A second parse on the same bag replaces the name s.n with s.m.
		new SymbolicNameParser(bag).parse("s.m;singleton:=true");
		assertEquals("s.m", bag.getName());
		assertEquals("true", bag.getAttributes().get("singleton"));
	}
}
