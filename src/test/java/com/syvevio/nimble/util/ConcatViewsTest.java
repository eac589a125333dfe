/*
 * Tests ListOfLists, a read-only list view that joins a list of lists into one sequence, and
 * IteratorOfIterators, which walks them in turn. It also tests CaseInsensitiveMap, whose string
 * keys match regardless of case.
 */
package com.syvevio.nimble.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class ConcatViewsTest
{
	@Test
	void concatenatedViews()
	{
		// Empty inner lists at the start, middle and end check that indexing and iteration skip
		// them, and "b" appears twice.
		List<List<String>> inner = List.of(List.of(), List.of("a", "b"), List.of(), List.of("c"), List.of("b", "d"), List.of());
		ListOfLists<String> all = new ListOfLists<String>(inner);
		assertEquals(5, all.size());
		List<String> seen = new ArrayList<String>();
		for (String s : all)
			seen.add(s);
		assertEquals(List.of("a", "b", "c", "b", "d"), seen);
		for (int i = 0; i < seen.size(); i++)
			assertEquals(seen.get(i), all.get(i));
		assertTrue(all.contains("d"));
		// Indexes run across the inner lists: a=0, b=1, c=2, b=3, d=4, so c is at 2, the first b
		// at 1 and the last b at 3.
		assertEquals(2, all.indexOf("c"));
		assertEquals(1, all.indexOf("b"));
		assertEquals(3, all.lastIndexOf("b"));

		Map<String, String> headers = new CaseInsensitiveMap<String>(Map.of("Bundle-SymbolicName", "x"));
		assertEquals("x", headers.get("bundle-symbolicname"));
		assertEquals("x", headers.get("BUNDLE-SYMBOLICNAME"));
	}

	@Test
	void listOfListsEdges()
	{
		ListOfLists<String> all = new ListOfLists<String>(List.of(List.of("a"), List.of(), List.of("b")));
		// Only indexes 0 and 1 exist, since the empty middle list adds nothing.
		assertThrows(IndexOutOfBoundsException.class, () -> all.get(2));
		assertEquals(-1, all.indexOf("z"));
		assertEquals(-1, all.lastIndexOf("z"));
		assertFalse(all.contains("z"));
		assertArrayEquals(new Object[] { "a", "b" }, all.toArray());
		assertArrayEquals(new String[] { "a", "b" }, all.toArray(new String[0]));
		assertFalse(all.isEmpty());
		// A view whose inner lists are all empty, or that has no inner lists, is empty.
		assertTrue(new ListOfLists<String>(List.of(List.of(), List.of())).isEmpty());
		assertTrue(new ListOfLists<String>(List.of()).isEmpty());
		assertThrows(UnsupportedOperationException.class, () -> all.add("c"));

		// The iterator is built straight from the inner lists; two empty ones leave nothing to
		// return.
		Iterator<String> it = new IteratorOfIterators<String>(List.of(List.of(), List.of()));
		assertFalse(it.hasNext());
		Iterator<String> one = new ListOfLists<String>(List.of(List.of(), List.of("a"), List.of())).iterator();
		assertTrue(one.hasNext());
		assertEquals("a", one.next());
		assertFalse(one.hasNext());
		// next past the end throws NoSuchElementException, and remove is not supported.
		assertThrows(NoSuchElementException.class, one::next);
		assertThrows(UnsupportedOperationException.class, one::remove);
	}

	@Test
	void caseInsensitiveMapKeepsOneEntryPerKey()
	{
		CaseInsensitiveMap<Integer> map = new CaseInsensitiveMap<Integer>();
		map.put("Foo", 1);
		// A put that differs only in case replaces the value and returns the old one (1), and the
		// size stays 1.
		assertEquals(1, map.put("FOO", 2));
		assertEquals(1, map.size());
		assertEquals(2, map.get("foo"));
		assertTrue(map.containsKey("fOO"));
		// The key set keeps the first spelling, "Foo".
		assertTrue(map.keySet().contains("Foo"));
		assertFalse(map.containsKey("bar"));
		// A key that is not a string gives null rather than an exception.
		assertNull(map.get(5));
		// putAll also merges keys regardless of case.
		map.putAll(Map.of("fOo", 3));
		assertEquals(1, map.size());
		assertEquals(3, map.get("Foo"));
		assertEquals(3, map.remove("FOO"));
		assertTrue(map.isEmpty());
		assertFalse(map.containsKey("foo"));
	}
}
