/*
 * Tests ManifestParser.readMap, which turns a header map into repository entries. manifest()
 * builds that map with the nimble.type marker, which the parser needs: a missing or different
 * marker raises ParseException. describe() flattens a part into its name, its requirement names
 * and its capability names, and ZipIndexerTest reuses it.
 */
package com.syvevio.nimble.osgi.parsing;

import static org.junit.jupiter.api.Assertions.*;

import com.syvevio.nimble.core.modelmaker.CapabilityHelper;
import com.syvevio.nimble.core.types.CapabilityProcessor;
import com.syvevio.nimble.core.types.Extension;
import com.syvevio.nimble.core.types.Part;
import com.syvevio.nimble.core.types.RepositoryEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class ManifestParserTest {

	/**
	 * Headers come as name, value pairs, so an odd count would index past the end of the array.
	 */
	private static Map<String, String> manifest(String... headers) {
		Map<String, String> m = new HashMap<>();
		m.put("nimble.type", "bundle.manifest");
		for (int i = 0; i < headers.length; i += 2)
			m.put(headers[i], headers[i + 1]);
		return m;
	}

	/** name, then each requirement and each capability of a part. */
	public static List<String> describe(Part p) {
		// The first line is the versioned name, then every requirement from index 0 (so the
		// builder requirement is included), then the capabilities in the order iterate visits
		// them.
		List<String> out = new ArrayList<>();
		out.add(p.getQVName().toShortString());
		for (int i = 0; i < p.getRequirementCount(); i++)
			out.add(p.getRequirement(i).getQRName().toShortString());
		p.iterate((CapabilityProcessor) (part, c) -> out.add(c.getQVName().toShortString()));
		return out;
	}

	@Test
	void bundleManifestGivesResolvedAndActiveParts() throws Exception {
		// The lowercase "bundle-symbolicname" is still accepted, so header names are matched
		// regardless of case.
		List<RepositoryEntry> es = new ManifestParser().readMap(manifest("Bundle-ManifestVersion", "2",
				"bundle-symbolicname", "a.b;singleton:=true", "Bundle-Version", "1.0", "Import-Package", "i.a",
				"Export-Package", "e.a;version=1.1", "Require-Bundle", "r.b"));
		// A non-fragment bundle gives two parts: the resolved part first and the active part
		// second.
		assertEquals(2, es.size());
		Part resolved = (Part) es.get(0), active = (Part) es.get(1);
		// The resolved part requires its builder, each imported package and each required bundle.
		// It provides itself, each exported package and an osgi.require.bundle capability under
		// its own name; version 1.0 prints in short form as 1.
		assertEquals(List.of("osgi.resolved.bundle/a.b:1", "builder/osgi.resolved.bundle", "osgi.package/i.a",
				"osgi.require.bundle/r.b", "osgi.resolved.bundle/a.b:1", "osgi.package/e.a:1.1", "osgi.require.bundle/a.b:1"),
				describe(resolved));
		assertTrue(resolved.isVersionSingleton());
		// The artifact key is the name with the full version, mapped to the bundle URN.
		assertEquals("{a.b:1.0.0=urn:osgi.bundle:bsn=a.b,version=1.0.0}", resolved.getArtifacts().toString());
		// The active part requires the resolved part at the exact range [1,1].
		assertEquals(List.of("osgi.active.bundle/a.b:1", "builder/osgi.active.bundle",
				"osgi.resolved.bundle/a.b:[1,1]", "osgi.active.bundle/a.b:1"), describe(active));
	}

	@Test
	void fragmentGivesExtensionAndFragmentPart() throws Exception {
		// A fragment gives an Extension first and a fragment part second. The extension targets
		// the host's resolved bundle with the host's range, and it carries the import plus a
		// requirement on the fragment part at exactly [2,2].
		List<RepositoryEntry> es = new ManifestParser().readMap(manifest("Bundle-SymbolicName", "f",
				"Bundle-Version", "2", "Fragment-Host", "h;bundle-version=\"[1,2)\"", "Import-Package", "i.a"));
		Extension ext = (Extension) es.get(0);
		assertEquals("osgi.fragment.extension/f:2", ext.getQVName().toShortString());
		assertEquals("osgi.resolved.bundle/h:[1,2)", ext.getTargetQRName().toShortString());
		assertEquals("[osgi.package/i.a, osgi.fragment.bundle/f:[2,2]]", ext.getRequirements().stream()
				.map(r -> r.getQRName().toShortString()).toList().toString());
		assertEquals(List.of("osgi.fragment.bundle/f:2", "builder/osgi.fragment.bundle", "osgi.resolved.bundle/h:[1,2)",
				"osgi.fragment.bundle/f:2"), describe((Part) es.get(1)));
	}

	@Test
	void namesVersionsAndTypes() throws Exception {
		ManifestParser mp = new ManifestParser();
		// A missing Bundle-Version defaults to 0.0.0, which the full toString form prints.
		assertEquals("osgi.resolved.bundle/n:0.0.0", ((Part) mp.readMap(manifest("Bundle-SymbolicName", "n")).get(0)).getQVName().toString());
		// a version 1 manifest falls back to Bundle-Name, a version 2 one does not
		assertEquals("osgi.resolved.bundle/old", ((Part) mp.readMap(manifest("Bundle-Name", "old")).get(0)).getQVName().toShortString());
		// With no usable name the result is an empty list, not an exception.
		assertEquals(List.of(), mp.readMap(manifest("Bundle-ManifestVersion", "2", "Bundle-Name", "old")));
		assertThrows(ParseException.class, () -> mp.readMap(Map.of("Bundle-SymbolicName", "n")));
		assertThrows(ParseException.class, () -> mp.readMap(Map.of("nimble.type", "other", "Bundle-SymbolicName", "n")));
		// An unparsable Bundle-Version, or an unclosed Fragment-Host range, raises ParseException.
		assertThrows(ParseException.class, () -> mp.readMap(manifest("Bundle-SymbolicName", "n", "Bundle-Version", "x")));
		assertThrows(ParseException.class, () -> mp.readMap(manifest("Bundle-SymbolicName", "n", "Fragment-Host", "h;bundle-version=\"[2\"")));
	}

	@Test
	void systemBundleAndRuntimeExports() throws Exception {
		// The call passes runtime capabilities plus true for a system bundle. The result requires
		// and provides system.bundle, lists the runtime capability "rt" as osgi.package, and shows
		// no capability for the exported e.a.
		List<RepositoryEntry> es = new ManifestParser().readMap(manifest("Bundle-SymbolicName", "sys", "Export-Package", "e.a"),
				List.of(new CapabilityHelper("package", "rt")), true);
		assertEquals(List.of("osgi.resolved.bundle/sys", "builder/osgi.resolved.bundle", "osgi.resolved.bundle/sys",
				"osgi.require.bundle/system.bundle",
				"osgi.resolved.bundle/system.bundle", "osgi.package/rt", "osgi.require.bundle/sys"), describe((Part) es.get(0)));
	}
}
