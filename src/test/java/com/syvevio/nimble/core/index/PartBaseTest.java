/*
 * Tests PartBase through its RepositoryStore, which adds and sponsors repositories, and through
 * its CompoundRepositoryView, which can limit lookups to a path of repositories. repo() builds
 * each repository with a file:/name/ base URI, and matches are read through
 * findMatchingCapabilities. The second argument of findMatchingCapabilities supplies attributes
 * that appear on the returned part. The tests cover path filtering by URI or by name, sponsor
 * bookkeeping, dropping an unsponsored repository, and how named instances and extensions show up
 * in matches.
 */
package com.syvevio.nimble.core.index;

import com.syvevio.nimble.core.api.RepositoryStore;
import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.ExtensionHelper;
import com.syvevio.nimble.core.modelmaker.PartHelper;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.Extension;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.types.criteria.Pair;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.VersionRange;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.syvevio.nimble.core.index.RepositoryImplTest.req;
import static org.junit.jupiter.api.Assertions.*;

class PartBaseTest {

	private static final VersionRange ANY = VersionRange.ANY_VERSION;

	/**
	 * JUnit makes a new instance for each test, so each test gets its own base, and store and view
	 * share that base's state.
	 */
	private final PartBase base = new PartBase();
	private final RepositoryStore store = base.getRepositoryStore();
	private final CompoundRepositoryView view = base.getRepositoryView();

	@Test
	void pathLimitsLookupsToItsRepositories() throws Exception {
		RepositoryImpl r1 = repo("r1", new PartHelper("bundle", "a").cap(new CapabilityHelper("pkg", "x").ver(1)));
		RepositoryImpl r2 = repo("r2", new PartHelper("bundle", "b").cap(new CapabilityHelper("pkg", "x").ver(2)));
		store.addRepository(r1, "s1");
		store.addRepository(r2, "s2");

		// With no path set, both repositories answer, giving a then b.
		assertEquals(List.of("a", "b"), partNames("pkg", "x"));
		// A path given by base URI limits matches to r2.
		view.setRepositoryPath(List.of(r2.getBaseURI()));
		assertEquals(List.of("b"), partNames("pkg", "x"));
		assertEquals(List.of(r2.getBaseURI()), view.getRepositoryPath());
		// Names are looked up under the nimble.repository category. "none" is not loaded, so it is
		// dropped, and the stored path afterwards holds only r1's URI.
		view.setRepositoryNamePath(List.of(new QRName("nimble.repository", "r1", ANY), new QRName("nimble.repository", "none", ANY)));
		assertEquals(List.of("a"), partNames("pkg", "x"));
		assertEquals(List.of(r1.getBaseURI()), view.getRepositoryPath());
		// a path none of whose repositories is loaded falls back to all of them
		view.setRepositoryNamePath(List.of(new QRName("nimble.repository", "none", ANY)));
		assertEquals(List.of("a", "b"), partNames("pkg", "x"));
	}

	@Test
	void sponsorsKeepRepositoriesAndForceRemoveDropsThem() throws Exception {
		RepositoryImpl r1 = repo("r1", new PartHelper("bundle", "a").cap(new CapabilityHelper("pkg", "x")));
		URI uri = r1.getBaseURI();
		store.addRepository(r1, "s1");
		// Adding the same repository with a second sponsor keeps one repository with both
		// sponsors.
		store.addRepository(r1, "s2");
		assertEquals(Set.of("s1", "s2"), store.getSponsors(uri));
		// Unsponsoring one sponsor leaves the repository in place while another sponsor remains.
		store.unsponsor(uri, "s1");
		assertEquals(Set.of("s2"), store.getSponsors(uri));
		assertEquals(Set.of("s2"), store.getRepositories().get(r1));
		assertSame(r1, store.getRepository(uri));

		// A forced remove ignores sponsors and returns the repository. A second call finds nothing
		// and returns null.
		assertSame(r1, store.forceRemoveRepository(uri));
		assertFalse(store.containsRepository(uri));
		assertEquals(Set.of(), store.getSponsors(uri));
		assertEquals(List.of(), partNames("pkg", "x"));
		assertNull(store.forceRemoveRepository(uri));
	}

	@Test
	void unsponsoredRepositoryIsCollected() throws Exception {
		RepositoryImpl soft = repo("soft", new PartHelper("bundle", "a"));
		RepositoryImpl kept = repo("kept", new PartHelper("bundle", "b"));
		// The repository added with a null sponsor is removed some time later, not at once, so the
		// loop polls every 100 ms for up to 15 seconds. The sponsored repository must still be
		// present afterwards.
		store.addRepository(soft, null);
		store.addRepository(kept, "s");
		assertTrue(store.containsRepository(soft.getBaseURI()));
		long deadline = System.currentTimeMillis() + 15000;
		while (store.containsRepository(soft.getBaseURI()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertFalse(store.containsRepository(soft.getBaseURI()));
		assertTrue(store.containsRepository(kept.getBaseURI()));
	}

	@Test
	void namedInstancesAndExtensionsInMatches() throws Exception {
		Extension ext = new ExtensionHelper("ext", "e").setTarget("bundle", "t", ANY)
				.cap(new CapabilityHelper("svc", "s")).digest();
		// The parts are: a base c with attribute x=base, an instance i1 of c, an instance i2 of d
		// with no base d part, the extension target t, and u, which names an extension that is not
		// in the repository.
		RepositoryImpl r = repo("r",
				new PartHelper("bundle", "c").attr("x", "base"),
				new PartHelper("bundle", "c").instance("i1").cap(new CapabilityHelper("pkg", "w")),
				new PartHelper("bundle", "d").instance("i2").cap(new CapabilityHelper("pkg", "v")),
				new PartHelper("bundle", "t"),
				new PartHelper("bundle", "u").ext(new QVName("ext", "missing")).cap(new CapabilityHelper("pkg", "u")));
		r.addExtension(ext);
		store.addRepository(r, "s");

		// The only match is the instance i1. Its x attribute is "y" from the supplied map, not
		// "base" from the base part.
		List<Pair<Part, Capability>> ws = base.findMatchingCapabilities(req("pkg", "w", "0"), Map.of("x", "y"));
		assertEquals(1, ws.size());
		assertEquals("i1", ws.get(0).getF().getInstanceName());
		assertEquals("y", ws.get(0).getF().getAttribute("x"));
		// an instance without its base part, or a part naming a missing extension, is skipped
		assertEquals(List.of(), base.findMatchingCapabilities(req("pkg", "v", "0"), null));
		assertEquals(List.of(), base.findMatchingCapabilities(req("pkg", "u", "0"), null));

		// an extension's capability needs a policy; its own (self) capability does not
		assertEquals(List.of(), base.findMatchingCapabilities(req("svc", "s", "0"), null));
		// The extension's self capability is reported on its target part t, and the supplied
		// attributes are applied to t.
		List<Pair<Part, Capability>> self = base.findMatchingCapabilities(req("ext", "e", "0"), Map.of("x", "y"));
		assertEquals(1, self.size());
		assertEquals("t", self.get(0).getF().getName());
		assertEquals("y", self.get(0).getF().getAttribute("x"));
		// The policy enables the extension on t, so svc/s now matches, and the returned part
		// carries that capability.
		r.addExtensionPolicy(new QRName("bundle", "t", ANY), ext.getQVName());
		List<Pair<Part, Capability>> ss = base.findMatchingCapabilities(req("svc", "s", "0"), null);
		assertEquals(1, ss.size());
		assertEquals("t", ss.get(0).getF().getName());
		assertNotNull(ss.get(0).getF().getCapability(new QRName("svc", "s", ANY)));
	}

	private List<String> partNames(String category, String name) throws Exception {
		List<String> names = new ArrayList<>();
		for (Pair<Part, Capability> pc : base.findMatchingCapabilities(req(category, name, "0"), null)) {
			names.add(pc.getF().getName());
		}
		return names;
	}

	/**
	 * Each helper is digested into a Part before being added.
	 */
	static RepositoryImpl repo(String name, PartHelper... parts) throws Exception {
		RepositoryImpl repo = new RepositoryImpl(name, URI.create("file:/" + name + "/"));
		for (PartHelper part : parts) {
			repo.addPart(part.digest());
		}
		return repo;
	}
}
