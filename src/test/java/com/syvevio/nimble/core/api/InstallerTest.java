/*
 * Builds an Installer over an empty PartBase and a runtime proxy that answers only
 * getRuntimeGraph. It checks two things: how repository names are turned into base URIs, and how a
 * failed resolution is wrapped in nested InstallExceptions with failure reports.
 */
package com.syvevio.nimble.core.api;

import com.syvevio.nimble.core.graph.SimpleGraph;
import com.syvevio.nimble.core.index.PartBase;
import com.syvevio.nimble.core.index.RepositoryImpl;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.core.types.Site;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;
import com.syvevio.types.criteria.Version;
import com.syvevio.types.criteria.VersionRange;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class InstallerTest {

	private final PartBase base = new PartBase();
	/**
	 * The same base supplies both the store and the repository view, so repositories added later
	 * are seen by the installer.
	 */
	private final Installer installer = new Installer(runtime(), base, base.getRepositoryView());

	@Test
	void repositoryNamesMapToBaseUris() throws Exception {
		addRepository("lib", 1, "file:/lib1/");
		addRepository("lib", 2, "file:/lib2/");
		addRepository("app", 1, "file:/app/");
		QRName app = QRName.parse("nimble.repository/app");
		// The range [2.0,3.0) picks version 2 of "lib", so its URI is "file:/lib2/".
		QRName lib2 = QRName.parse("nimble.repository/lib:[2.0,3.0)");
		// No repository is named "none", so it is left out of the result map.
		QRName none = QRName.parse("nimble.repository/none");

		Map<QRName, URI> uris = installer.resolveUriRefs(List.of(app, lib2, none));
		assertEquals(Map.of(app, URI.create("file:/app/"), lib2, URI.create("file:/lib2/")), uris);
		// Keys keep the order of the request list.
		assertEquals(List.of(app, lib2), List.copyOf(uris.keySet()));
	}

	@Test
	void failedResolutionCarriesHistoryAndReport() {
		// Nothing provides the package, so resolution fails.
		InstallException e = assertThrows(InstallException.class, () -> installer.resolve(
				new RequirementHelper("pkg", "missing").site(Site.NULL_SITE).digest(), null));
		assertTrue(e.getMessage().contains("caused by: resolution failed"), e.getMessage());
		assertEquals(1, e.getFailureReports().size());
		// The outer report's cause is the very exception set as the cause, and that inner
		// exception carries one report of its own.
		assertSame(e.getCause(), e.getFailureReports().get(0).getCause());
		assertEquals(1, ((InstallException) e.getCause()).getFailureReports().size());
	}

	private void addRepository(String name, int major, String uri) {
		// The repository is named in category "nimble.repository" with version major.0.0, the same
		// category the parsed QRNames use.
		QVName qvName = new QVName("nimble.repository", name, new Version(major, 0, 0, ""));
		base.getRepositoryStore().addRepository(new RepositoryImpl(qvName, URI.create(uri)), "test");
	}

	private static ModelRuntime runtime() {
		SimpleGraph graph = new SimpleGraph(null);
		// The proxy answers every method other than getRuntimeGraph with null.
		return (ModelRuntime) Proxy.newProxyInstance(InstallerTest.class.getClassLoader(),
				new Class<?>[] {ModelRuntime.class},
				(proxy, method, args) -> method.getName().equals("getRuntimeGraph") ? graph : null);
	}
}
