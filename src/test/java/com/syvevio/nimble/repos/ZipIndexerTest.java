/*
 * Tests ZipIndexer with different sets of spotter transformers by writing small jars into a
 * temporary directory and indexing them. index() writes a manifest for bundle b:1 with extra
 * headers, adds the given entries and indexes the jar's stream, and part() describes the first
 * part of a given category. The tests check which requirements and capabilities the spotters add
 * to the active part, and which parts, extensions and policies metatype files produce. They also
 * check that one indexer passes nothing from one jar to the next.
 */
package com.syvevio.nimble.repos;

import static com.syvevio.nimble.osgi.parsing.ManifestParserTest.describe;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.syvevio.nimble.core.types.Extension;
import com.syvevio.nimble.core.types.ExtensionPolicy;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.RepositoryEntry;
import com.syvevio.nimble.osgi.parsing.SpotterTransformer;
import com.syvevio.nimble.repos.spotters.*;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipIndexerTest {

	@TempDir
	Path dir;

	/**
	 * The metadata has one OCD "o" with attribute p (default v) and attribute q (no default),
	 * designated to pid my.pid.
	 */
	private static final String METATYPE = "<MetaData><OCD id='o'><AD id='p' type='String' default='v'/><AD id='q' type='String'/></OCD>"
			+ "<Designate pid='my.pid'><Object ocdref='o'/></Designate></MetaData>";

	/** Writes a jar of bundle b:1 with the given extra manifest headers (none: no manifest) and entries (name, content, ...), then indexes it. */
	private List<RepositoryEntry> index(ZipIndexer zi, String headers, String... entries) throws Exception {
		// Each call writes a new temp file, so several jars in one test do not overwrite each
		// other.
		Path jar = Files.createTempFile(dir, "b", ".jar");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
			// Null headers means no manifest at all, while an empty string still writes a manifest
			// with only the name and version.
			if (headers != null) {
				out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
				out.write(("Manifest-Version: 1.0\nBundle-SymbolicName: b\nBundle-Version: 1\n" + headers).getBytes(UTF_8));
			}
			// Entries come as name, content pairs; a name ending in "/" with empty content stands
			// for a directory.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(UTF_8));
			}
		}
		// Only the stream is indexed, so the indexer never sees the file's path.
		try (InputStream in = Files.newInputStream(jar)) {
			return zi.index(in);
		}
	}

	/**
	 * Returns null when no part of that category exists.
	 */
	private static List<String> part(List<RepositoryEntry> es, String category) {
		for (RepositoryEntry e : es)
			if (e instanceof Part && ((Part) e).getCategory().equals(category))
				return describe((Part) e);
		return null;
	}

	@Test
	void dsBundleRequiresComponentRuntimeAndGetsItsUri() throws Exception {
		// The URI for b.jar is passed to SpotterTransformer, and that URI, not the temp file,
		// becomes the artifact.
		URI uri = dir.resolve("b.jar").toUri();
		List<RepositoryEntry> es = index(new ZipIndexer(List.of(new SpotterTransformer(uri), new DSSpotterTransformer())),
				"Service-Component: OSGI-INF/c.xml\n");
		// The Service-Component header adds an osgi.service/component requirement to the active
		// part.
		assertEquals(List.of("osgi.active.bundle/b:1", "builder/osgi.active.bundle", "osgi.resolved.bundle/b:[1,1]",
				"osgi.service/component", "osgi.active.bundle/b:1"), part(es, "osgi.active.bundle"));
		// The first entry's artifacts map b:1.0.0 to the given URI.
		assertEquals(Map.of("b:1.0.0", uri), ((Part) es.get(0)).getArtifacts());
		// A jar with no manifest indexes to no entries.
		assertEquals(List.of(), index(new ZipIndexer(List.of(new DSSpotterTransformer())), null, "a.txt", "x"));
	}

	@Test
	void headerSpotters() throws Exception {
		// The iPOJO transformer is given X-Ext as an extra header name, and that header then shows
		// up as the osgi.extender/X-Ext requirement below.
		ZipIndexer zi = new ZipIndexer(List.of(new BlueprintExtenderSpotterTransformer(), new GenericCapsReqsSpotterTransformer(),
				new IPOJOSpotterTransformer(List.of("X-Ext")), new JNDISpotterTransformer(), new JTASpotterTransformer(),
				new PersistenceUnitSpotterTransformer(), new PoshNamespaceSpotterTransformer(), new RSASpotterTransformer(),
				new WebSpotterTransformer()));
		List<RepositoryEntry> es = index(zi, "Bundle-Blueprint: bp.xml\nProvide-Capability: osgi.command;osgi.command=ls\n"
				+ "Require-Capability: w;filter:=\"(a=b)\";effective:=active,x\niPOJO-Components: $extension=\"e.x\"\nX-Ext: 1\n"
				+ "Import-Package: javax.naming,javax.transaction\nMeta-Persistence: \nPosh-Namespace-Foo: 1.0, ls, cd\n"
				+ "Syvevio-Service: rsa\nSyvevio-RSA-Discovery: d1, d2\nWeb-ContextPath: /w\n", "WEB-INF/", "");
		// Importing javax.naming and javax.transaction adds jndi and jta provider requirements.
		// Posh-Namespace-Foo becomes the capability posh.namespace/foo:1, and each RSA discovery
		// name becomes its own capability. The requirement w marked effective:=active lands on the
		// active part.
		assertEquals(List.of("osgi.active.bundle/b:1", "builder/osgi.active.bundle", "osgi.resolved.bundle/b:[1,1]",
				"osgi.service/blueprint.extender", "osgi.generic/w", "osgi.extender/X-Ext", "osgi.extender/iPOJO-Components",
				"osgi.service/jndi.provider", "osgi.service/jta.provider", "osgi.service/jpa.provider", "syvevio.service/rsa",
				"osgi.extender/web.container", "osgi.active.bundle/b:1", "osgi.command/ls", "osgi.extender/e.x",
				"posh.namespace/foo:1", "syvevio.service/rsa", "syvevio.rsa.disco/d1", "syvevio.rsa.disco/d2"),
				part(es, "osgi.active.bundle"));
		// The requirement x, which has no effective directive, goes to the resolved part instead.
		assertTrue(part(es, "osgi.resolved.bundle").contains("osgi.generic/x"));
	}

	@Test
	void entrySpotters() throws Exception {
		ZipIndexer zi = new ZipIndexer(List.of(new BlueprintExtenderSpotterTransformer(), new WebSpotterTransformer(),
				new MetatypeSpotterTransformer(), new SyvevioSCATemplateTransformer()));
		// The blueprint directory and WEB-INF/web.xml add the blueprint extender and war deployer
		// requirements, and only the .composite file gives an sca.template capability. The
		// metatype copy under sub/ with pid sub.pid adds nothing: the 5 entries are the resolved,
		// active and ms parts, one extension and one policy.
		List<RepositoryEntry> es = index(zi, "", "OSGI-INF/blueprint/", "", "WEB-INF/web.xml", "<web-app/>",
				"OSGI-INF/metatype/m.xml", METATYPE, "OSGI-INF/metatype/sub/n.xml", METATYPE.replace("my.pid", "sub.pid"),
				"META-INF/syvevio/t.composite", "<composite name='tmpl'/>", "META-INF/syvevio/lib.jar", "<composite name='jar'/>");
		assertEquals(List.of("osgi.active.bundle/b:1", "builder/osgi.active.bundle", "osgi.resolved.bundle/b:[1,1]",
				"osgi.service/blueprint.extender", "osgi.extender/war.deployer", "osgi.active.bundle/b:1", "sca.template/tmpl:1"),
				part(es, "osgi.active.bundle"));
		assertEquals(5, es.size());
		// The ms part's attributes hold only p=v, because q has no default.
		assertEquals(List.of("ms/my.pid", "builder/ms", "ms/my.pid"), part(es, "ms"));
		Part ms = es.stream().filter(e -> e instanceof Part && ((Part) e).getCategory().equals("ms")).map(e -> (Part) e).findFirst().get();
		assertEquals("{p=v}", ms.getAttributes().toString());
		Extension ext = (Extension) es.stream().filter(e -> e instanceof Extension).findFirst().get();
		// The extension targets the ms part at the range [0,0].
		assertEquals("ms.extension/my.pid -> ms/my.pid:[0,0]", ext.getQVName().toShortString() + " -> " + ext.getTargetQRName().toShortString());
		ExtensionPolicy ep = (ExtensionPolicy) es.stream().filter(e -> e instanceof ExtensionPolicy).findFirst().get();
		assertEquals("ms.extension/my.pid", ep.getExtQVN().toShortString());
		// an ocdref to an OCD not read yet is an error of that file alone
		assertEquals(2, index(zi, "", "OSGI-INF/metatype/m.xml",
				"<MetaData><Designate pid='x'><Object ocdref='late'/></Designate><OCD id='late'/></MetaData>").size());
	}

	@Test
	void aSecondJarCarriesNothingOfTheFirst() throws Exception {
		// The same indexer is reused for both jars below.
		ZipIndexer zi = new ZipIndexer(List.of(new SpotterTransformer(), new DSSpotterTransformer(), new WebSpotterTransformer(),
				new MetatypeSpotterTransformer(), new SyvevioSCATemplateTransformer()));
		List<RepositoryEntry> first = index(zi, "Service-Component: c.xml\n", "WEB-INF/", "",
				"OSGI-INF/metatype/m.xml", METATYPE, "META-INF/syvevio/t.composite", "<composite name='tmpl'/>");
		// The first jar gives the resolved, active and ms parts plus an extension and a policy,
		// and its active part describes as 7 lines.
		assertEquals(5, first.size());
		assertEquals(7, part(first, "osgi.active.bundle").size());
		// The second jar has only a template, and its result shows none of the first jar's DS, web
		// or metatype output.
		List<RepositoryEntry> second = index(zi, "", "META-INF/syvevio/t.composite", "<composite name='t2'/>");
		assertEquals(List.of("osgi.active.bundle/b:1", "builder/osgi.active.bundle", "osgi.resolved.bundle/b:[1,1]",
				"osgi.active.bundle/b:1", "sca.template/t2:1"), part(second, "osgi.active.bundle"));
		assertEquals(2, second.size());
	}
}
