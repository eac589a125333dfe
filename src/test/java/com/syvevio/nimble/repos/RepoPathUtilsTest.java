/*
 * Tests the RepoPathUtils helpers for comma-separated repository paths, working against the
 * RepositoryStore of a fresh PartBase. In the second test a stub parser records each URI it loads
 * and registers it as a repository in that same store. That lets loadMissingRepos and
 * findRepositoryByName see what was loaded.
 */
package com.syvevio.nimble.repos;

import static org.junit.jupiter.api.Assertions.*;

import com.syvevio.nimble.core.api.RepositoryParser;
import com.syvevio.nimble.core.api.RepositoryStore;
import com.syvevio.nimble.core.index.PartBase;
import com.syvevio.nimble.core.index.RepositoryImpl;
import com.syvevio.types.criteria.FormatException;
import com.syvevio.types.criteria.QRName;
import com.syvevio.types.criteria.QVName;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RepoPathUtilsTest {

	private final RepositoryStore store = new PartBase().getRepositoryStore();

	@Test
	void pathsCombineSplitAndValidate() throws Exception {
		// The new path goes in front of the existing one. An empty second argument returns the
		// first unchanged, and two nulls give null.
		assertEquals("c,s", RepoPathUtils.combineRepoPaths("s", "c"));
		assertEquals("s", RepoPathUtils.combineRepoPaths("s", ""));
		assertNull(RepoPathUtils.combineRepoPaths(null, null));
		// Entries are trimmed and blank entries are dropped, and a name with no category gets the
		// wildcard category "*".
		assertEquals("[nimble.repository/a:[1,2), */b, c/d]", RepoPathUtils.toNamePath(" nimble.repository/a:[1,2), ,b,c/d,").stream()
				.map(QRName::toShortString).toList().toString());
		assertEquals(List.of(), RepoPathUtils.toNamePath(null));
		assertThrows(FormatException.class, () -> RepoPathUtils.toNamePath("a:[x"));
		// URIs are split on commas, with empty and blank entries skipped.
		assertEquals(List.of(URI.create("file:/a"), URI.create("urn:b")), RepoPathUtils.toURIPath("file:/a,, urn:b "));
		assertEquals(List.of(), RepoPathUtils.toURIPath(" "));
		RepoPathUtils.validatePath("file:/a,urn:b");
		// A space inside a URI raises URISyntaxException.
		assertThrows(URISyntaxException.class, () -> RepoPathUtils.validatePath("file:/a,a b"));
	}

	@Test
	void loadMissingReposAndFindByName() throws Exception {
		RepositoryImpl known = new RepositoryImpl("known", URI.create("urn:known"));
		store.addRepository(known, "s0");
		List<URI> loaded = new ArrayList<>();
		RepositoryParser parser = new RepositoryParser() {
			public QVName load(URI path, Object sponsor) throws Exception {
				if (path.toString().equals("urn:bad"))
					throw new IllegalStateException("bad");
				loaded.add(path);
				store.addRepository(new RepositoryImpl("new", path), sponsor);
				return null;
			}

			public URI load(QRName part, Object sponsor) {
				throw new UnsupportedOperationException();
			}
		};
		// urn:known is already in the store, so only urn:new reaches the parser. The result keeps
		// the path's order and includes both URIs, and the known repository gains sponsor s1 next
		// to s0.
		assertEquals(List.of(URI.create("urn:known"), URI.create("urn:new")),
				RepoPathUtils.loadMissingRepos("urn:known,urn:new", store, parser, "s1"));
		assertEquals(List.of(URI.create("urn:new")), loaded);
		assertEquals(Set.of("s0", "s1"), store.getSponsors(URI.create("urn:known")));
		// An empty path gives null rather than an empty list.
		assertNull(RepoPathUtils.loadMissingRepos("", store, parser, "s1"));
		// A failure in the parser is reported as a new exception whose message names the URI.
		Exception e = assertThrows(Exception.class, () -> RepoPathUtils.loadMissingRepos("urn:bad", store, parser, "s1"));
		assertEquals("unable to load repo: urn:bad", e.getMessage());

		// The lookup matches the repository's name "new" and returns its URI; an unknown name
		// gives null.
		assertEquals(URI.create("urn:new"), RepoPathUtils.findRepositoryByName(store, QRName.parse("nimble.repository/new")));
		assertNull(RepoPathUtils.findRepositoryByName(store, QRName.parse("nimble.repository/none")));
	}
}
