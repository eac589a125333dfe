/*
 * Checks that MetaIndexStore reads a properties-style index into a map from QVName to URI, and
 * that it can write that index back out. Each test writes text to a temporary file, loads it
 * through the file's URL, and compares the index name and the map. Relative locations resolve
 * against index.base.uri or, when that key is absent, against the index file's own location. An
 * index without index.name fails to load.
 */
package com.syvevio.nimble.core.caching;

import static org.junit.jupiter.api.Assertions.*;

import com.syvevio.types.criteria.QVName;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetaIndexStoreTest {

  @TempDir
  Path dir;

  /**
   * Every call overwrites the same index.properties file, so a store that was loaded earlier is
   * never read again.
   */
  private MetaIndexStore load(String text) throws Exception {
    Path file = dir.resolve("index.properties");
    Files.writeString(file, text);
    MetaIndexStore store = new MetaIndexStore();
    store.load(file.toUri().toURL());
    return store;
  }

  @Test
  void loadsEntriesAgainstTheBaseUri() throws Exception {
    // Keys have the form name;version, and "foo;1.2" equals foo:1.2.0, so missing version parts
    // are filled in. The base file:/repo has no trailing slash, yet the relative jar still
    // resolves to file:/repo/foo-1.2.jar. The absolute http value is kept as given.
    MetaIndexStore store = load("index.name=repo\nindex.base.uri=file:/repo\nfoo;1.2=foo-1.2.jar\nbar;2=http://h/bar.jar\n");
    assertEquals("repo", store.getName());
    assertEquals(Map.of(QVName.parse("foo:1.2.0"), URI.create("file:/repo/foo-1.2.jar"),
        QVName.parse("bar:2"), URI.create("http://h/bar.jar")), store.getNameToURI());
  }

  @Test
  void rulesOfLoadAndStore() throws Exception {
    MetaIndexStore store = load("index.name=here\nfoo;1.0=lib/foo.jar\n");
    URI expected = dir.resolve("lib/foo.jar").toUri();
    assertEquals(Map.of(QVName.parse("foo:1.0"), expected), store.getNameToURI());

    assertThrows(Exception.class, () -> load("foo;1.0=foo.jar\n"));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The store is written under a new name and base. Reading the bytes back as ISO-8859-1 gives
    // the new name but the same map, because entries that are already absolute are not changed by
    // the base.
    new MetaIndexStore("kept", URI.create("file:/base/"), store.getNameToURI()).store(out);
    MetaIndexStore again = load(out.toString("ISO-8859-1"));
    assertEquals("kept", again.getName());
    assertEquals(store.getNameToURI(), again.getNameToURI());
  }
}
