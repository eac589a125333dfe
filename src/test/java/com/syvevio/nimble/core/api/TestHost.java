package com.syvevio.nimble.core.api;

import com.syvevio.nimble.core.building.NullBuilder;
import com.syvevio.nimble.core.graph.PartGraph;
import com.syvevio.nimble.core.graph.SimpleGraph;
import com.syvevio.nimble.core.index.PartBase;
import com.syvevio.nimble.core.index.RepositoryImpl;
import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.modelmaker.PartHelper;
import com.syvevio.nimble.core.modelmaker.RequirementHelper;
import com.syvevio.nimble.core.types.Capability;
import com.syvevio.nimble.core.types.CapabilityProcessor;
import com.syvevio.nimble.core.types.CoreConstants;
import com.syvevio.nimble.core.types.Entity;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.Requirement;
import com.syvevio.nimble.core.types.SimpleEntity;
import com.syvevio.nimble.core.types.Site;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * The host's part of an install, as a caller of Installer supplies it: a runtime graph
 * {@code new SimpleGraph(null)}, one entity per part, and a sponsored builder part whose entity maps
 * each builder capability to a NullBuilder. Hand-made parts are of category "test" and are added to a
 * repository of a PartBase.
 */
class TestHost implements ModelRuntime {

	final PartGraph graph = new SimpleGraph(null);
	final Map<Part, Entity> entities = new TreeMap<>();
	/** "+name " for each entity added, "-name " for each removed. */
	final StringBuilder log = new StringBuilder();
	final PartBase base = new PartBase();
	final RepositoryImpl repo = new RepositoryImpl("test", URI.create("urn:test"));
	final Part builderPart;
	final Installer installer;
	/** Name of the part whose build, or destroy, throws InstallException. */
	String failBuild, failDestroy;

	TestHost() throws Exception {
		PartHelper bp = new PartHelper("nimble.builder", "builder");
		for (String category : new String[] { "test", "osgi.resolved.bundle", "osgi.active.bundle" }) {
			bp.cap(new CapabilityHelper(CoreConstants.BUILDER_CATEGORY, category));
		}
		builderPart = bp.digest();
		NullBuilder builder = new NullBuilder() {
			@Override
			public Entity build(Part part, PartGraph graph, ModelRuntime runtime) throws InstallException {
				if (part.getName().equals(failBuild)) {
					throw new InstallException(part, "cannot build " + part);
				}
				return super.build(part, graph, runtime);
			}

			@Override
			public void destroy(Part part, PartGraph graph, ModelRuntime runtime) throws InstallException {
				if (part.getName().equals(failDestroy)) {
					throw new InstallException(part, "cannot destroy " + part);
				}
			}
		};
		Map<Capability, Object> builders = new HashMap<>();
		builderPart.iterate((CapabilityProcessor) (p, cap) -> {
			if (CoreConstants.BUILDER_CATEGORY.equals(cap.getCategory())) {
				builders.put(cap, builder);
			}
			return true;
		});
		entities.put(builderPart, new SimpleEntity(builderPart, builders));
		graph.sponsorPart(builderPart, "host");
		base.getRepositoryStore().addRepository(repo, "test");
		installer = new Installer(this, base, base.getRepositoryView());
	}

	/**
	 * Adds test/name:ver to the repository, exporting pkg/export (none if null) and importing
	 * pkg/imp for each import; "?imp" is an optional import.
	 */
	Part part(String name, int ver, String export, String... imports) throws Exception {
		PartHelper ph = new PartHelper("test", name).ver(ver);
		if (export != null) {
			ph.cap(new CapabilityHelper("pkg", export));
		}
		for (String imp : imports) {
			ph.req(new RequirementHelper("pkg", imp.replace("?", "")).setOptional(imp.startsWith("?")));
		}
		Part part = ph.digest();
		repo.addPart(part);
		return part;
	}

	/** a imports pb from b, b imports pc from c. */
	void chain() throws Exception {
		part("a", 1, "pa", "pb");
		part("b", 1, "pb", "pc");
		part("c", 1, "pc");
	}

	static Requirement req(String name) {
		return req("test", name);
	}

	static Requirement req(String category, String name) {
		return new RequirementHelper(category, name).site(Site.NULL_SITE).digest();
	}

	/** Each group as [names], names sorted within it. */
	static String plan(Resolution res) {
		return res.getSortedParts().stream().map(loop -> sorted(loop.getParts(), ","))
				.collect(Collectors.joining("][", "[", "]"));
	}

	/** Names in the given order. */
	static String names(Collection<Part> parts) {
		return parts.stream().map(Part::getName).collect(Collectors.joining(" "));
	}

	static String sorted(Collection<Part> parts, String sep) {
		return parts.stream().map(Part::getName).sorted().collect(Collectors.joining(sep));
	}

	/** Names of the parts in the runtime graph, sorted. */
	String graphParts() {
		return sorted(graph.getParts(false), " ");
	}

	interface Step {
		void run() throws Exception;
	}

	/** What the step prints to System.out. */
	static String out(Step step) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			step.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Override
	public PartGraph getRuntimeGraph() {
		return graph;
	}

	@Override
	public void addEntity(Part part, Entity instance) {
		entities.put(part, instance);
		log.append('+').append(part.getName()).append(' ');
	}

	@Override
	public Entity getEntityFor(Part part) {
		return entities.get(part);
	}

	@Override
	public Entity removeEntity(Part part) {
		Entity entity = entities.remove(part);
		if (entity != null) {
			log.append('-').append(part.getName()).append(' ');
		}
		return entity;
	}

	@Override
	public void localiseArtifacts(Part part) {
	}

	@Override
	public void releaseUnusedArtifacts(Part part) {
	}

	@Override
	public URL resolveURI(URI uri) throws Exception {
		return uri.toURL();
	}
}
