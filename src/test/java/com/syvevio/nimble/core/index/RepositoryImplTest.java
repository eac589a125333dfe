/*
 * Tests RepositoryImpl storage and queries on one repository holding two versions of part a, a
 * part b, an extension targeting a, and an extension policy. Adding an entry twice keeps one copy,
 * and clearing a list returned by a getter does not change the repository. Capability queries give
 * one result per matching capability. Attribute filters in a requirement decide which capabilities
 * match. req builds a requirement from category, name and range text with NULL_SITE; other tests
 * use it as well.
 */
package com.syvevio.nimble.core.index;

import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.ExtensionHelper;
import com.syvevio.nimble.core.modelmaker.PartHelper;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Extension;
import com.syvevio.nimble.core.types.ExtensionPolicy;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.PartID;
import com.syvevio.nimble.core.types.RepositoryEntry;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.nimble.core.types.Site;
import com.syvevio.types.criteria.Pair;
import com.syvevio.types.criteria.QName;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.VersionRange;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RepositoryImplTest {

	private static final VersionRange ANY = VersionRange.ANY_VERSION;

	@Test
	void queriesFindEachEntryOnce() throws Exception {
		RepositoryImpl repo = new RepositoryImpl("r", URI.create("file:/r/"));
		assertTrue(repo.isEmpty());
		Part a1 = new PartHelper("bundle", "a").ver(1)
				.cap(new CapabilityHelper("pkg", "x").ver(1))
				.cap(new CapabilityHelper("pkg", "y").ver(1).attr("k", "v"))
				.digest();
		Part a2 = new PartHelper("bundle", "a").ver(2).cap(new CapabilityHelper("pkg", "x").ver(2)).digest();
		Part b = new PartHelper("bundle", "b").cap(new CapabilityHelper("pkg", "z")).digest();
		Extension e = new ExtensionHelper("ext", "e").setTarget("bundle", "a", ANY)
				.cap(new CapabilityHelper("svc", "s")).digest();
		repo.addEntries(List.<RepositoryEntry>of(a1, a2, b, e,
				new ExtensionPolicy(new QRName("bundle", "a", ANY), e.getQVName())));
		repo.addPart(a1); // adding again keeps one entry

		assertEquals(List.of(a1, a2, b), repo.getParts());
		// Clearing the returned list leaves the repository's parts intact, so the next call gives
		// them again, here in the order a2 then a1.
		repo.getPartsNamed(new QName("bundle", "a")).clear();
		assertEquals(List.of(a2, a1), repo.getPartsNamed(new QName("bundle", "a")));
		assertSame(b, repo.getPart(new PartID(b.getQVName())));
		// [1.0,2.0) admits only a1's x at version 1, while "0" admits both.
		assertEquals(List.of(a1), repo.findMatchingParts(req("pkg", "x", "[1.0,2.0)")));
		assertEquals(List.of(a1, a2), repo.findMatchingParts(req("pkg", "x", "0")));
		// Two pkg/x capabilities exist, one per version of a.
		assertEquals(2, repo.getCapabilities(new QName("pkg", "x")).size());

		// a1 has three capabilities (its self capability, x and y) yet each match comes once
		List<Pair<Part, Capability>> xs = repo.getPartCapsMatching(req("pkg", "x", "0"));
		// The matches come in the order a1, a2.
		assertEquals(List.of(a1, a2), List.of(xs.get(0).getF(), xs.get(1).getF()));
		assertEquals(2, xs.size());
		// A requirement with k=v matches y's attribute, while k=w finds nothing.
		assertEquals(1, repo.getPartCapsMatching(new RequirementHelper("pkg", "y").attr("k", "v").site(Site.NULL_SITE).digest()).size());
		assertEquals(0, repo.getPartCapsMatching(new RequirementHelper("pkg", "y").attr("k", "w").site(Site.NULL_SITE).digest()).size());
		// The requirement uses a different String[] instance with the same elements, and it still
		// matches, so array attributes compare by content.
		Part arr = new PartHelper("bundle", "arr").cap(new CapabilityHelper("pkg", "l").attr("l", new String[] { "a", "b" })).digest();
		assertTrue(new RequirementHelper("pkg", "l").attrs(Map.of("l", new String[] { "a", "b" })).site(Site.NULL_SITE).digest()
				.matches(arr.getCapability(new QRName("pkg", "l", ANY))));

		List<Pair<Extension, Capability>> ss = repo.getExtCapsMatching(req("svc", "s", "0"));
		assertEquals(1, ss.size());
		assertEquals(e, ss.get(0).getF());
		assertEquals(List.of(e), repo.getExtensions());
		// The extension's target range is ANY, so it applies to a2, but not to b, whose name
		// differs.
		assertEquals(List.of(e), repo.getExtensions(a2.getQVName()));
		assertEquals(List.of(), repo.getExtensions(b.getQVName()));
		assertSame(e, repo.getExtensionNamed(e.getQVName()));
		// The ExtensionPolicy passed in through addEntries is what enables the extension for a1.
		assertTrue(repo.isEnabled(e, a1.getQVName()));
		assertFalse(repo.isEmpty());
		// A null entry throws a RuntimeException.
		assertThrows(RuntimeException.class, () -> repo.addEntry(null));
	}

	/**
	 * A range of "0" means version 0 or higher, which matches any version.
	 */
	static Requirement req(String category, String name, String range) throws Exception {
		return new RequirementHelper(category, name).range(VersionRange.parseVersionRange(range)).site(Site.NULL_SITE).digest();
	}
}
