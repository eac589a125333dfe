/*
 * Exercises TwoTierCache against a real Felix OSGi framework that each test starts fresh in its
 * own temporary directory. Three services are registered with provider properties: a
 * FolderUrlCache as a plain Object under "posh", a PoshCache over a second folder under "cds", and
 * the shared SIMPLE_META_INDEX. TwoTierCache finds them through the bundle context. The tests
 * cover copying from the secondary tier to the primary, name lookups that try the primary before
 * the meta index, behaviour with no services, and the no-op Cache and LocalMetaIndex on their own.
 * SIMPLE_META_INDEX is static, so any test that adds to it removes its entries in a finally block.
 */
package com.syvevio.nimble.core.caching;

import static org.junit.jupiter.api.Assertions.*;

import com.syvevio.types.criteria.QVName;

import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import urlcache.FolderUrlCache;

class TwoTierCacheTest {

  @TempDir
  Path dir;
  Framework framework;
  BundleContext ctx;
  FolderUrlCache first;
  FolderUrlCache second;

  @BeforeEach
  void startFramework() throws Exception {
    Map<String, String> config = new TreeMap<>();
    // Framework storage lives in the test's temporary directory and is cleaned on first init, so
    // no installed bundles carry over between tests.
    config.put(Constants.FRAMEWORK_STORAGE, dir.resolve("felix").toString());
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    framework = new FrameworkFactory().newFramework(config);
    framework.start();
    ctx = framework.getBundleContext();
    first = new FolderUrlCache(dir.resolve("first"));
    second = new FolderUrlCache(dir.resolve("second"));
  }

  @AfterEach
  void stopFramework() throws Exception {
    framework.stop();
    // Waits up to ten seconds for the framework to stop, so the next test's framework does not
    // start while this one is still shutting down.
    framework.waitForStop(10000);
  }

  /** Registers the three services the host would, then tracks them. */
  private TwoTierCache registered() {
    // The primary cache is registered under the Object type rather than Cache.
    register(Object.class, first, "url.cache.provider", "posh");
    register(Cache.class, new PoshCache(second), "url.cache.provider", "cds");
    register(EditableMetaIndex.class, EditableMetaIndex.SIMPLE_META_INDEX, "meta.index.provider", "cds");
    return new TwoTierCache(ctx);
  }

  private void register(Class<?> type, Object service, String key, String value) {
    Hashtable<String, Object> props = new Hashtable<>();
    props.put(key, value);
    ctx.registerService(type.getName(), service, props);
  }

  /** Writes a jar with the given bundle name and version and gives its URI. */
  private URI jar(String bsn, String version) throws Exception {
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // The singleton directive is part of the symbolic-name header, while the version goes in a
    // separate header; lookups by name later read these two values.
    mf.getMainAttributes().putValue("Bundle-SymbolicName", bsn + ";singleton:=true");
    mf.getMainAttributes().putValue("Bundle-Version", version);
    Path file = dir.resolve(bsn + "-" + version + ".jar");
    // The body is empty on purpose: closing the stream writes the manifest, so the jar holds
    // nothing else.
    try (OutputStream out = new JarOutputStream(Files.newOutputStream(file), mf)) {
    }
    return file.toUri();
  }

  private static boolean inFolder(URL url, Path folder) throws Exception {
    // Path.of(URI) needs a file URI, so this works only for URLs that point into local files.
    return Path.of(url.toURI()).startsWith(folder);
  }

  @Test
  void aUriOnlyInTheSecondaryIsCopiedIntoThePrimary() throws Exception {
    TwoTierCache cache = registered();
    URI raw = jar("foo", "1.0");
    // cacheInSecondary places the jar in the second folder only. isCached on the two-tier cache is
    // still true, because the jar is present in the secondary tier.
    URL inSecond = cache.cacheInSecondary(raw);
    assertTrue(second.isCached(raw) && !first.isCached(raw) && cache.isCached(raw));

    // Caching a URI that only the secondary holds copies it into the primary with identical bytes.
    // After the raw file is deleted, the same local URL comes back, so the source is not read
    // again.
    URL local = cache.cache(raw);
    assertTrue(inFolder(local, dir.resolve("first")), local.toString());
    assertTrue(first.isCached(raw));
    assertArrayEquals(Files.readAllBytes(Path.of(inSecond.toURI())), Files.readAllBytes(Path.of(local.toURI())));
    Files.delete(Path.of(raw));
    assertEquals(local, cache.cache(raw));
  }

  @Test
  void cachingRulesWithTheServicesRegistered() throws Exception {
    TwoTierCache cache = registered();
    URI fresh = jar("fresh", "1.0");
    assertFalse(cache.isCached(fresh));
    // A URI that neither tier holds goes straight into the primary folder.
    assertTrue(inFolder(cache.cache(fresh), dir.resolve("first")));
    assertTrue(first.isCached(fresh) && cache.isCached(fresh));

    // cache(URL, URI) writes the source into the primary only, under the raw URI given
    URI elsewhere = URI.create("http://example.invalid/bar.jar");
    URL written = cache.cache(jar("bar", "2.0").toURL(), elsewhere);
    assertTrue(inFolder(written, dir.resolve("first")));
    assertTrue(first.isCached(elsewhere) && !second.isCached(elsewhere));
    // The name and version come from the jar's manifest, not from the raw URI it was stored under.
    // The two-argument lookup returns the URI as a String.
    assertEquals(elsewhere.toString(), cache.getURIByName("bar", "2.0"));

    // a URI without a protocol handler is not tried; a missing file fails as it is
    assertNull(cache.cache(URI.create("nohandler:x")));
    URI missing = dir.resolve("missing.jar").toUri();
    // A missing local file surfaces as FileNotFoundException, unwrapped.
    assertThrows(java.io.FileNotFoundException.class, () -> cache.cache(missing));
    // a target without the called member is wrapped
    assertThrows(UndeclaredThrowableException.class, () -> new PoshCache(new Object()).isCached(missing));

    // After close the cache behaves as it does with no services: it returns the raw file URL.
    cache.close();
    assertEquals(fresh.toURL(), cache.cache(fresh));
  }

  @Test
  void lookupsByNameGoToThePrimaryThenTheMetaIndex() throws Exception {
    TwoTierCache cache = registered();
    URI foo1 = jar("foo", "1.0"), foo15 = jar("foo", "1.5"), foo2 = jar("foo", "2.0");
    // Caching order is 1.0, 2.0, 1.5, so the lookups below do not depend on insertion order.
    for (URI u : Arrays.asList(foo1, foo2, foo15))
      cache.cache(u);
    // In [1.0,2.0), 1.5 is the highest match, so 2.0 is excluded by the open bound.
    assertEquals(foo15.toString(), cache.getURIByName("foo", "[1.0,2.0)"));
    // The one-argument form returns a URI. "cat/foo:1.0" treats 1.0 as a lower bound and yields
    // 2.0. A bare name also gives the highest version.
    assertEquals(foo2, cache.getURIByName("cat/foo:1.0"));
    assertEquals(foo2, cache.getURIByName("foo"));
    assertNull(cache.getURIByName("foo", "[3.0,4.0)"));

    URI bar1 = URI.create("file:/repo/bar-1.0.jar"), bar2 = URI.create("file:/repo/bar-2.0.jar");
    URI baz = URI.create("file:/repo/baz.jar"), shadowed = URI.create("file:/repo/foo-1.0.jar");
    Map<QVName, URI> index = new TreeMap<>();
    index.put(QVName.parse("bar:1.0"), bar1);
    index.put(QVName.parse("bar:2.0"), bar2);
    // The index also claims foo:1.0, which the primary already holds from the loop above.
    index.put(QVName.parse("foo:1.0"), shadowed);
    try {
      cache.addMetaIndex("idx", index);
      cache.addSingleEntry(QVName.parse("baz:1.0"), baz);
      // No bar was cached in this test, so [1.0,2.0) is answered from the meta index with bar-1.0.
      assertEquals(bar1, cache.getURIByName("c/bar:[1.0,2.0)"));
      assertEquals(baz, cache.getURIByName("baz"));
      // An unclosed range and a name with two slashes both give null rather than throwing.
      assertNull(cache.getURIByName("bar:[1.0"));
      assertNull(cache.getURIByName("a/b/bar"));

      Map<QVName, URI> known = cache.getKnownLocations();
      // The count is three foo versions, two bar versions and one baz, for six. foo:1.0 is counted
      // once, and its location is the primary's copy rather than the index's.
      assertEquals(6, known.size());
      assertEquals(foo1, known.get(QVName.parse("foo:1.0")));
      assertEquals(bar2, known.get(QVName.parse("bar:2.0")));
      // Single entries do not add an index name; "posh" appears beside "idx".
      assertEquals(Set.of("idx", "posh"), cache.getMetaIndexes());

      // Removal returns true only the first time; once removed, the entries no longer resolve.
      assertTrue(cache.removeMetaIndex("idx"));
      assertFalse(cache.removeMetaIndex("idx"));
      assertNull(cache.getURIByName("bar", "0"));
      assertTrue(cache.removeSingleEntry(QVName.parse("baz:1.0")));
      assertFalse(cache.removeSingleEntry(QVName.parse("baz:1.0")));
      assertNull(cache.getURIByName("baz", "0"));
    } finally {
      // Cleanup is needed because SIMPLE_META_INDEX outlives this test and is shared with the
      // others.
      EditableMetaIndex.SIMPLE_META_INDEX.removeMetaIndex("idx");
      EditableMetaIndex.SIMPLE_META_INDEX.removeSingleEntry(QVName.parse("baz:1.0"));
    }
  }

  @Test
  void withNoServicesTheRawUrlComesBackAndLookupsGoToTheSimpleIndex() throws Exception {
    // With nothing registered, cache returns the raw URL, and single entries go into
    // SIMPLE_META_INDEX, as the direct read below shows.
    TwoTierCache cache = new TwoTierCache(ctx);
    URI raw = jar("foo", "1.0");
    assertEquals(raw.toURL(), cache.cache(raw));
    assertFalse(cache.isCached(raw));
    QVName name = QVName.parse("lone:1.0");
    try {
      cache.addSingleEntry(name, raw);
      assertEquals(raw.toString(), EditableMetaIndex.SIMPLE_META_INDEX.getURIByName("lone", "1.0"));
      assertEquals(raw, cache.getURIByName("lone:1.0"));
      assertEquals(Map.of(name, raw), cache.getKnownLocations());
      assertEquals(Set.of("posh"), cache.getMetaIndexes());
    } finally {
      EditableMetaIndex.SIMPLE_META_INDEX.removeSingleEntry(name);
    }
  }

  @Test
  void noOpCacheAndSimpleMetaIndex() throws Exception {
    URI raw = URI.create("http://example.invalid/a.jar");
    // The no-op cache turns the raw URI into a URL. writeCache ignores the source URL and does the
    // same, and a relative URI fails with IllegalArgumentException, as URI.toURL does for
    // non-absolute URIs.
    assertEquals(raw.toURL(), Cache.NO_OP_CACHE.cache(raw));
    assertEquals(raw.toURL(), Cache.NO_OP_CACHE.writeCache(new URL("file:/x"), raw));
    assertFalse(Cache.NO_OP_CACHE.isCached(raw));
    assertNull(Cache.NO_OP_CACHE.getURIByName("a", "0"));
    assertTrue(Cache.NO_OP_CACHE.getKnownLocations().isEmpty() && Cache.NO_OP_CACHE.getMetaIndexes().isEmpty());
    assertThrows(IllegalArgumentException.class, () -> Cache.NO_OP_CACHE.cache(URI.create("relative.jar")));

    EditableMetaIndex index = new EditableMetaIndex.LocalMetaIndex();
    Map<QVName, URI> entries = new TreeMap<>();
    // The versions 1.0, 1.9, 1.10 and 2.0 check that versions compare numerically.
    for (String v : Arrays.asList("1.0", "1.9", "1.10", "2.0"))
      entries.put(QVName.parse("a:" + v), URI.create("file:/a-" + v));
    index.addMetaIndex("one", entries);
    // 1.10 beats 1.9 because 10 > 9, and 2.0 is outside the open upper bound.
    assertEquals("file:/a-1.10", index.getURIByName("a", "[1.0,2.0)"));
    // A bare "1.0" means 1.0 or higher, so 2.0 wins.
    assertEquals("file:/a-2.0", index.getURIByName("a", "1.0"));
    assertNull(index.getURIByName("a", "[3.0,4.0]"));
    index.addSingleEntry(QVName.parse("a:2.0"), URI.create("file:/single"));
    // The single entry for a:2.0 takes precedence over the index entry for the same name.
    assertEquals("file:/single", index.getURIByName("a", "0"));
    // Adding under an existing index name replaces the whole map, so a:1.9 and a:1.10 are gone and
    // a:1.0 now resolves to file:/other.
    index.addMetaIndex("one", Map.of(QVName.parse("a:1.0"), URI.create("file:/other")));
    assertEquals("file:/other", index.getURIByName("a", "[1.0,2.0)"));
  }
}
