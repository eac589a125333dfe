/*
 * Runs resolve, install and uninstall through a TestHost, which logs each entity built or removed
 * and lists the parts in the runtime graph. The tests check plan order and dependency loops,
 * sponsoring, backtracking over failed candidates, rollback after a failed build, a failing
 * destroy, and named instances. Resolving alone leaves the graph holding only the host's builder
 * part.
 */
package com.syvevio.nimble.core.api;

import static com.syvevio.nimble.core.api.TestHost.names;
import static com.syvevio.nimble.core.api.TestHost.out;
import static com.syvevio.nimble.core.api.TestHost.plan;
import static com.syvevio.nimble.core.api.TestHost.req;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvevio.ldap.model.Ops;
import com.syvevio.ldap.model.SimpleTerm;
import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.PartHelper;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.nimble.core.types.Site;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ResolveInstallTest {

	/**
	 * JUnit makes a new instance per test method, so every test starts with a fresh host.
	 */
	private final TestHost h = new TestHost();

	/**
	 * Declares Exception because the TestHost constructor can throw it.
	 */
	ResolveInstallTest() throws Exception {
	}

	private Part installed(String name) {
		// get() throws if no part of that name is in the runtime graph.
		return h.graph.getParts(false).stream().filter(p -> p.getName().equals(name)).findFirst().get();
	}

	@Test
	void resolvesChainIntoInstallPlan() throws Exception {
		h.chain();
		Resolution res = h.installer.resolve(req("a"), null);
		// Groups come dependencies first, and resolving builds nothing, so only the builder stays
		// in the graph.
		assertEquals("[c][b][a]", plan(res));
		assertEquals("a", res.getInitialPart().getName());
		assertEquals("builder", h.graphParts());
	}

	@Test
	void installsThenUninstallsChain() throws Exception {
		h.chain();
		// Entities are built in plan order, and with no sponsor given, the installed part is
		// sponsored by "console".
		h.installer.install(req("a"), null, false);
		assertEquals("+c +b +a ", h.log.toString());
		assertEquals("a b builder c", h.graphParts());
		assertEquals(Set.of("console"), h.graph.getSponsors(installed("a")));

		// resolveUninstall only reports what would go: neither the sponsors nor the log change.
		assertEquals("a b c", names(h.installer.resolveUninstall(req("a"), false)));
		assertEquals(Set.of("console"), h.graph.getSponsors(installed("a")));
		assertEquals("+c +b +a ", h.log.toString());
		assertEquals("a b c", names(h.installer.uninstall(req("a"), false)));
		assertEquals("+c +b +a -a -b -c ", h.log.toString());
		assertEquals("builder", h.graphParts());
		// Only the builder's entity remains.
		assertEquals(1, h.entities.size());

		h.installer.install(req("a"), null, false);
		assertEquals("+c +b +a -a -b -c +c +b +a ", h.log.toString());
		// Uninstalling a part that was never installed throws.
		assertThrows(InstallException.class, () -> h.installer.uninstall(req("zz"), false));
	}

	@Test
	void partStillSponsoredByAnotherIsNotDestroyed() throws Exception {
		h.chain();
		Resolution res = h.installer.resolve(req("a"), null);
		// The earlier Resolution is reused, with "s1" as the sponsor.
		h.installer.install(req("a"), res, false, false, false, false, "s1");
		assertEquals(Set.of("s1"), h.graph.getSponsors(installed("a")));
		// b is already in place through a, so nothing is built; the call prints "no parts to
		// install" while b becomes sponsored by "s2".
		String shown = out(() -> h.installer.install(req("b"), null, null, false, false, true, false, "s2"));
		assertEquals("no parts to install", shown.trim());
		assertEquals("+c +b +a ", h.log.toString());

		assertEquals("a", names(h.installer.uninstall(req("a"), false, "s1")));
		// b has no sponsor "s1" of its own, so releasing it for "s1" removes nothing.
		assertEquals("", names(h.installer.uninstall(req("b"), false, "s1")));
		assertEquals("b builder c", h.graphParts());
		// Once "s2" lets go, b and its dependency c are removed.
		assertEquals("b c", names(h.installer.uninstall(req("b"), false, "s2")));
		assertEquals("+c +b +a -a -b -c ", h.log.toString());
	}

	@Test
	void cycleIsOneGroupAndShowPlanPrintsIt() throws Exception {
		// a and b import each other's exports, which forms one loop group.
		h.part("a", 1, "pa", "pb");
		h.part("b", 1, "pb", "pa");
		Resolution[] res = new Resolution[1];
		// The last flag prints the sorted plan, as the captured lines show.
		String shown = out(() -> res[0] = h.installer.resolve(req("a"), null, false, true));
		assertEquals("[a,b]", plan(res[0]));
		List<Part> loop = res[0].getSortedParts().get(0).getParts();
		assertEquals(List.of("-- sorted parts to install --", "-- start dependency loop --",
				loop.get(0).toShortString(), loop.get(1).toShortString(), "-- end dependency loop --"),
				shown.lines().toList());
	}

	@Test
	void diamondGivesNoEmptyGroup() throws Exception {
		// c is needed by both a and b but is placed once, with no empty group left behind.
		h.part("a", 1, "pa", "pb", "pc");
		h.part("b", 1, "pb", "pc");
		h.part("c", 1, "pc");
		assertEquals("[c][b][a]", plan(h.installer.resolve(req("a"), null)));
	}

	@Test
	void selfImportAndMissingOptionalImportNeedNoOtherPart() throws Exception {
		// s imports its own export, and o's optional import has no provider; neither needs another
		// part.
		h.part("s", 1, "ps", "ps");
		h.part("o", 1, "po", "?px");
		assertEquals("[s]", plan(h.installer.resolve(req("s"), null)));
		h.installer.install(req("o"), null, false);
		assertEquals("+o ", h.log.toString());
	}

	@Test
	void unsatisfiableImportFailsWithSummaryAndTrace() throws Exception {
		h.part("a", 1, "pa", "pnone");
		InstallException e = assertThrows(InstallException.class, () -> h.installer.resolve(req("a"), null));
		// The default message carries a summary; with the trace flag set, the printed trace names
		// the missing package.
		assertTrue(e.getMessage().contains("Resolution Failure Summary"), e.getMessage());
		String trace = out(() -> assertThrows(InstallException.class,
				() -> h.installer.resolve(req("a"), null, true, false)));
		assertTrue(trace.contains("pnone"), trace);
		assertEquals("builder", h.graphParts());
	}

	@Test
	void backtracksToAnotherProviderAfterAFailedCandidate() throws Exception {
		// candidates come in name order: a, then d for pa; b, then c for pb
		h.part("a", 1, "pa", "pb", "pnone");
		h.part("d", 1, "pa", "pb");
		h.part("b", 1, "pb", "pnone");
		h.part("c", 1, "pb");
		// a fails on pnone, so d serves pa; for d's pb, b fails on pnone and c serves. Resolving d
		// directly gives the same plan.
		assertEquals("[c][d]", plan(h.installer.resolve(req("pkg", "pa"), null)));
		assertEquals("[c][d]", plan(h.installer.resolve(req("d"), null)));

		// a part that failed once is not tried again as a candidate for another requirement
		h.part("e", 1, "pe", "pnone");
		h.part("f", 1, "pe");
		h.repo.addPart(new PartHelper("test", "t").req(new RequirementHelper("pkg", "pe"))
				.req(new RequirementHelper("test", "e").setOptional()).digest());
		Resolution[] res = new Resolution[1];
		String trace = out(() -> res[0] = h.installer.resolve(req("t"), null, true, false));
		assertEquals("[f][t]", plan(res[0]));
		// e is started only once; the optional requirement does not retry it and stays unmet.
		assertEquals(1, trace.lines().filter(l -> l.contains("PART: START") && l.contains("test/e:1")).count(), trace);
	}

	@Test
	void failingBuildIsRevertedAndFailingDestroyIsReported() throws Exception {
		h.chain();
		// Building a throws after c and b were built, so they are destroyed in reverse order and
		// the graph returns to the builder alone.
		h.failBuild = "a";
		assertThrows(InstallException.class, () -> h.installer.install(req("a"), null, true));
		assertEquals("+c +b -b -c ", h.log.toString());
		assertEquals("builder", h.graphParts());

		h.failBuild = null;
		// Destroying b throws; the single report names b, and the graph still ends with only the
		// builder.
		h.failDestroy = "b";
		h.installer.install(req("a"), null, false);
		InstallException e = assertThrows(InstallException.class, () -> h.installer.uninstall(req("a"), false));
		assertEquals(1, e.getFailureReports().size());
		assertEquals("b", e.getFailureReports().get(0).getPart().getName());
		assertTrue(e.getMessage().contains("cannot destroy"), e.getMessage());
		assertEquals("builder", h.graphParts());
	}

	@Test
	void buildsNamedInstances() throws Exception {
		h.part("svc", 1, null);
		// The range [1,2) together with the iname=X filter yields an instance named "X".
		Requirement inst = new RequirementHelper("test", "svc").closedMin(1).openMax(2)
				.ldap(new SimpleTerm("iname", Ops.EQ, "X")).site(Site.NULL_SITE).digest();
		h.installer.install(inst, null, false);
		assertEquals("X", installed("svc").getInstanceName());
		assertFalse(h.base.getRepositoryStore().containsRepository(URI.create(".")));

		// a named instance whose builder requirement comes from its instance extension
		h.part("tool", 1, null);
		h.repo.addPart(new PartHelper("test", "tool").ver(1).instance("Y")
				.builderReq(new RequirementHelper("builder", "test")).cap(new CapabilityHelper("pkg", "py")).digest());
		// The pkg/py capability is found on tool's instance, so tool is built after svc, as the
		// log shows.
		h.installer.install(req("pkg", "py"), null, false);
		assertEquals("+svc +tool ", h.log.toString());
	}
}
