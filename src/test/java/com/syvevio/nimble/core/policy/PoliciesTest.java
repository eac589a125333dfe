/*
 * Tests three kinds of policy that RepositoryImpl keeps and PartBase's repository view exposes.
 * Narrowing policies shrink a requirement's version range. Option policies rate a part's
 * requirement as MUST, TRY or ALLOW. Extension policies enable an extension for certain versions
 * of its target. The constructor adds a single repository, "policies", with sponsor "test", and
 * JUnit builds a new instance per test, so each test starts with no policies. The tests also cover
 * clone keeping policies, listPolicies output and clearPolicies.
 */
package com.syvevio.nimble.core.policy;

import com.syvevio.nimble.core.index.PartBase;
import com.syvevio.nimble.core.index.RepositoryImpl;
import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.ExtensionHelper;
import com.syvevio.nimble.core.modelmaker.PartHelper;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.core.types.Extension;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.types.criteria.Pair;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.Version;
import com.syvevio.types.criteria.VersionRange;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;

import static org.junit.jupiter.api.Assertions.*;

class PoliciesTest {

	private static final VersionRange ANY = VersionRange.ANY_VERSION;

	private final PartBase base = new PartBase();
	private final RepositoryImpl repo = new RepositoryImpl("policies", URI.create("file:/policies/"));

	PoliciesTest() {
		base.getRepositoryStore().addRepository(repo, "test");
	}

	@Test
	void narrowingPolicyNarrowsRange() throws Exception {
		Part a = new PartHelper("bundle", "a")
				.req(new RequirementHelper("pkg", "x").attr("k", "v").setOptional())
				.digest();
		// Index 1 is used because index 0 is the builder requirement.
		Requirement x = a.getRequirement(1);
		repo.addNarrowingPolicy(new QRName("pkg", "x", ANY), range("[1.0,2.0)"));

		// Narrowing through the view replaces only the range; the site, filter and optional flag
		// are kept.
		Requirement narrowed = base.getRepositoryView().narrow(x);
		assertEquals(range("[1.0,2.0)"), narrowed.getVersionRange());
		assertEquals(x.getSite(), narrowed.getSite());
		assertEquals(x.getFilter().getFilter(), narrowed.getFilter().getFilter());
		assertTrue(narrowed.isOptional());

		// every matching policy applies; one that changes nothing gives the requirement back
		repo.addNarrowingPolicy(QRName.fromCategory("pkg"), range("[1.5,3.0)"));
		// The category-wide policy adds [1.5,3.0), and its intersection with [1.0,2.0) is
		// [1.5,2.0).
		assertEquals(range("[1.5,2.0)"), repo.narrow(x).getVersionRange());
		// A clone carries the same narrowing policies.
		assertEquals(range("[1.5,2.0)"), ((RepositoryImpl) repo.clone()).narrow(x).getVersionRange());
		// A store with no policies returns the very same requirement instance.
		assertSame(narrowed, new NarrowingPolicyStoreImpl().narrow(narrowed));
		repo.clearRequirementNarrowingPolicies();
		assertSame(x, repo.narrow(x));
	}

	@Test
	void optionPoliciesFirstMatchWins() throws Exception {
		Part a = new PartHelper("bundle", "a")
				.req(new RequirementHelper("pkg", "x").closedMin(1).openMax(2))
				.req(new RequirementHelper("pkg", "y"))
				.digest();
		Part b = new PartHelper("bundle", "b").digest();
		// Indices 1 and 2 skip the builder requirement at index 0.
		Pair<Part, Requirement> ax = Pair.pair(a, a.getRequirement(1));
		Pair<Part, Requirement> ay = Pair.pair(a, a.getRequirement(2));

		repo.addOptionPolicy(new QRName("bundle", "a", ANY), new QRName("pkg", "x", ANY), OptionPolicy.MUST);
		repo.addOptionPolicy(new QRName("bundle", "a", ANY), new QRName("pkg", "x", range("[1.0,1.5)")), OptionPolicy.ALLOW);
		repo.addOptionPolicy(new QRName("bundle", "a", ANY), new QRName("pkg", "y", range("[1.0,2.0)")), OptionPolicy.ALLOW);
		// The ANY rule for pkg/x was added first and matches a's x, so it gives MUST before the
		// later ALLOW rule is reached.
		assertEquals(OptionPolicy.MUST, base.getRepositoryView().getOptionPolicy(ax));
		assertEquals(OptionPolicy.MUST, ((RepositoryImpl) repo.clone()).getOptionPolicy(ax));
		// y's range [0,inf) does not lie within the rule's, and b has no rule
		assertEquals(OptionPolicy.TRY, repo.getOptionPolicy(ay));
		assertEquals(OptionPolicy.TRY, repo.getOptionPolicy(Pair.pair(b, ax.getS())));

		// MUST is not optional, TRY is optional and is tried, and ALLOW is not tried.
		assertFalse(OptionPolicy.MUST.isOptional());
		assertTrue(OptionPolicy.TRY.isOptional() && OptionPolicy.TRY.shouldTry());
		assertFalse(OptionPolicy.ALLOW.shouldTry());

		repo.clearOptionPolicies();
		assertEquals(OptionPolicy.DEFAULT, repo.getOptionPolicy(ax));
	}

	@Test
	void extensionPoliciesEnableForMatchingParts() throws Exception {
		Extension ext = new ExtensionHelper("ext", "e").setTarget("bundle", "a", ANY).digest();
		QVName a1 = new QVName("bundle", "a", new Version(1, 0, 0, ""));
		QVName a2 = new QVName("bundle", "a", new Version(2, 0, 0, ""));
		repo.addExtension(ext);
		// An extension with no policy is disabled even for a matching target.
		assertFalse(base.getRepositoryView().isEnabled(ext, a1));

		// The rule's range [1.0,2.0) enables the extension for a 1.0 but not for a 2.0.
		repo.addExtensionPolicy(new QRName("bundle", "a", range("[1.0,2.0)")), ext.getQVName());
		assertTrue(base.getRepositoryView().isEnabled(ext, a1));
		assertFalse(repo.isEnabled(ext, a2));
		// Clearing policies for another target, b, leaves a's rule, while clearing by a's name
		// with ANY removes it.
		repo.clearExtensionPolicies(new QRName("bundle", "b", ANY));
		assertTrue(repo.isEnabled(ext, a1));
		repo.clearExtensionPolicies(new QRName("bundle", "a", ANY));
		assertFalse(repo.isEnabled(ext, a1));
		repo.addExtensionPolicy(new QRName("bundle", "a", ANY), ext.getQVName());
		// The no-argument clear removes every extension policy.
		repo.clearExtensionPolicies();
		assertFalse(repo.isEnabled(ext, a1));
	}

	@Test
	void listPoliciesAndClearThem() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(buf, true);
		repo.listPolicies(out);
		// With no policies, nothing is printed.
		assertEquals("", buf.toString());

		repo.addExtensionPolicy(new QRName("bundle", "a", ANY), new QVName("ext", "e"));
		repo.addOptionPolicy(new QRName("bundle", "a", ANY), new QRName("pkg", "x", ANY), OptionPolicy.MUST);
		repo.addNarrowingPolicy(new QRName("pkg", "x", ANY), range("[1.0,2.0)"));
		base.getRepositoryView().listPolicies(out);
		String listed = buf.toString();
		assertTrue(listed.startsWith("REPO: policies"), listed);
		assertTrue(listed.contains("EXTENSIONS") && listed.contains("OPTIONS:") && listed.contains("NARROWING:"), listed);
		assertTrue(listed.contains(" -> ext/e"), listed);
		// Listing through the view begins with the repository heading and has one section per
		// policy kind. The narrowing range [1.0,2.0) is printed as [1,2).
		assertTrue(listed.contains(" -> MUST") && listed.contains("pkg/x -> [1,2)"), listed);

		repo.clearPolicies();
		// No parts were added, so once the policies are cleared the repository reports empty.
		assertTrue(repo.isEmpty());
	}

	/**
	 * This helper parses range text for the policies and assertions above.
	 */
	private static VersionRange range(String text) throws Exception {
		return VersionRange.parseVersionRange(text);
	}
}
