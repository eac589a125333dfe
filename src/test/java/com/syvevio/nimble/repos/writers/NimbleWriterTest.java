/*
 * Tests NimbleWriter's XML output. It builds a repository with a fully configured part, a plain
 * part, an extension and a policy, writes it to a StringWriter and compares the exact text. It
 * then writes the part and extension alone to bytes, and finally writes an empty repository.
 */
package com.syvevio.nimble.repos.writers;

import static org.junit.jupiter.api.Assertions.*;

import com.syvevio.ldap.parser.LDAPParser;
import com.syvevio.nimble.core.index.RepositoryImpl;
import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.ExtensionHelper;
import com.syvevio.nimble.core.modelmaker.PartHelper;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.core.types.Extension;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.net.URI;

import org.junit.jupiter.api.Test;

class NimbleWriterTest {

	/**
	 * Each output line ends in the platform line separator, so the expected text is built with NL.
	 */
	private static final String NL = System.lineSeparator();

	@Test
	void writesPartsExtensionsAndPolicies() throws Exception {
		// Every flag is set away from its default so that each one is written out. digest() adds
		// the builder/p requirement and a capability for the part itself with selfcap="true".
		Part full = new PartHelper("p", "a").ver(1).setSingleton(false).setVersionSingleton().setExtensible(false)
				.attr("k", "v").artifact("a.jar", URI.create("file:/r/a.jar"))
				.req(new RequirementHelper("c", "x").closedMin(1).openMax(2).ldap(LDAPParser.parseExpression("(&(n>=3)(m<2))"))
						.attr("q", "w").setOptional())
				.cap(new CapabilityHelper("c", "y").ver(2).attr("a", "b&'").mand("a")).digest();
		Part plain = new PartHelper("p", "b").digest();
		Extension ext = new ExtensionHelper("e", "x").ver(1).setTarget("p", "a", null).req(new RequirementHelper("c", "z"))
				.cap(new CapabilityHelper("c", "u")).digest();
		RepositoryImpl repo = new RepositoryImpl("r", URI.create("file:/r/"));
		repo.addPart(full);
		repo.addPart(plain);
		repo.addExtension(ext);
		repo.addExtensionPolicy(QRName.parse("p/a:[1,2)"), QVName.parse("e/x:1"));
		StringWriter out = new StringWriter();
		new NimbleWriter().write(repo, out);
		// Attribute values are quoted and XML-escaped: & becomes &amp; and ' becomes &apos;, and
		// the LDAP text escapes & < >. closedMin(1) with openMax(2) prints as [1,2).
		String part = " <part name=\"p/a:1\" singleton=\"false\" versionSingleton=\"true\" extensible=\"false\" attrs=\"k=&quot;v&quot;\" >" + NL
				+ "  <artifact name=\"a.jar\" uri=\"file:/r/a.jar\" />" + NL + "  <req name=\"builder/p\" />" + NL
				+ "  <req name=\"c/x:[1,2)\" attrs=\"q=&quot;w&quot;\" ldap=\"(&amp;(n&gt;=3)(m&lt;2))\" optional=\"true\" />" + NL
				+ "  <cap name=\"p/a:1\" attrs=\"selfcap=&quot;true&quot;\" />" + NL
				+ "  <cap name=\"c/y:2\" attrs=\"a=&quot;b&amp;&apos;&quot;\" mandatory=\"a\" />" + NL + " </part>" + NL;
		// setTarget with null prints the target with no range.
		String extXml = " <ext name=\"e/x:1\" target=\"p/a\" >" + NL + "  <req name=\"c/z\" />" + NL
				+ "  <cap name=\"e/x:1\" attrs=\"selfcap=&quot;true&quot;\" />" + NL + "  <cap name=\"c/u\" />" + NL
				+ " </ext>" + NL;
		// Parts come first in the order they were added, then extensions, then policies, with one
		// more space of indentation at each level. The plain part has only defaults, so it gets no
		// flag attributes.
		assertEquals("<repository name=\"r\" xmlns=\"http://schema.syvevio.com/nri/2\" uri=\"file:/r/\" >" + NL + part
				+ " <part name=\"p/b\" >" + NL + "  <req name=\"builder/p\" />" + NL + "  <cap name=\"p/b\" attrs=\"selfcap=&quot;true&quot;\" />" + NL
				+ " </part>" + NL + extXml + " <ext-policy ext=\"e/x:1\" part=\"p/a:[1,2)\" />" + NL + "</repository>" + NL, out.toString());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new NimbleWriter().writePart(full, bytes);
		new NimbleWriter().writeExtension(ext, bytes);
		// A single element is written with no repository wrapper, one less space of indentation
		// and no trailing separator. The expected text is rebuilt by trimming each block and
		// dropping one space after every line break.
		assertEquals((part.trim() + extXml.trim()).replace(NL + " ", NL), bytes.toString());

		out = new StringWriter();
		// An empty repository becomes one self-closed element, and its "." URI is not printed.
		new NimbleWriter().write(new RepositoryImpl("e", URI.create(".")), out);
		assertEquals("<repository name=\"e\" xmlns=\"http://schema.syvevio.com/nri/2\" />" + NL, out.toString());
	}
}
