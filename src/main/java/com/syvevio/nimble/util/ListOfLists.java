/*
 * Presents a list of lists as one read-only List whose indices run through the inner lists in
 * order. Reads walk the inner lists directly, but the total size is summed once in the constructor
 * and then trusted by size, get, indexOf and toArray. Every mutator and listIterator throws
 * UnsupportedOperationException.
 */
package com.syvevio.nimble.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ListOfLists<E> implements List<E>
{
	private List<List<E>> innerLists;
	private int size;
	
	public ListOfLists(List<List<E>> lists)
	{
		this.innerLists = lists;
		int size = 0;
		for (List<E> li : innerLists)
			size += li.size();
		this.size = size;
	}
	

	public boolean add(E e) 
	{
		throw new UnsupportedOperationException("immutable collection");
	}

	public void add(int index, E element) 
	{
		throw new UnsupportedOperationException("immutable collection");
	}


	public boolean addAll(Collection<? extends E> c) 
	{
		throw new UnsupportedOperationException("immutable collection");
	}

	public boolean addAll(int index, Collection<? extends E> c) 
	{
		throw new UnsupportedOperationException("immutable collection");
	}

	public void clear() 
	{
		throw new UnsupportedOperationException("immutable collection");
	}

	public boolean contains(Object o) 
	{
		for (List<E> il : innerLists)
			if (il.contains(o))
				return true;
		return false;
	}

	public boolean containsAll(Collection<?> c) 
	{
		throw new UnsupportedOperationException("immutable collection");
	}

	public E get(int index) 
	{
		// Example: with inner sizes 2 and 3 and index 3, the loop reaches len 2 and then 5, stops
		// on the second list, and reads its position 3 - (5 - 3) = 1; empty inner lists are passed
		// over because they leave len unchanged.
		if (index >= size)
			throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
		int len = 0;
		int ctr = 0;
		List<E> listForIndex;
		do
		{
			listForIndex = innerLists.get(ctr);
			len += listForIndex.size();
			ctr++;
		}
		while (len <= index);
		
		int itemIndex = index - (len - listForIndex.size());
		return listForIndex.get(itemIndex);
	}

	public int indexOf(Object o) 
	{
		int ctr = 0;
		outer:
		for (List<E> il : innerLists)
		{
			for (E e : il)
			{
				if (o.equals(e))
					break outer;
				ctr++;
			}
		}
		// With no match, ctr ends equal to size, which yields -1; a null o throws
		// NullPointerException from o.equals.
		return (ctr < this.size ? ctr : -1);
	}

	public boolean isEmpty() 
	{
		// Unlike size, this checks the inner lists as they are now.
		if (innerLists.isEmpty())
			return true;
		for (List<E> il : innerLists)
			if (!il.isEmpty())
				return false;
		return true;
	}

	public Iterator<E> iterator() 
	{
		// remove on the returned iterator throws, because IteratorOfIterators does not support it.
		return new IteratorOfIterators<E>(innerLists);
	}

	public int lastIndexOf(Object o) 
	{
		int ctr = 0;
		// Scans every element and keeps the position of the latest match, or -1 if there is none.
		int last = -1;
		for (List<E> il : innerLists)
		{
			for (E e : il)
			{
				if (o.equals(e))
					last = ctr;
				ctr++;
			}
		}
		return last;
	}

	public ListIterator<E> listIterator() 
	{
		throw new UnsupportedOperationException("immutable collection");
	}

	public ListIterator<E> listIterator(int index) 
	{
		throw new UnsupportedOperationException("immutable collection");
	}

	public boolean remove(Object o) 
	{
		throw new UnsupportedOperationException("immutable collection");
	}

	public E remove(int index) 
	{
		throw new UnsupportedOperationException("immutable collection");
	}

	public boolean removeAll(Collection<?> c) 
	{
		throw new UnsupportedOperationException("immutable collection");
	}

	public boolean retainAll(Collection<?> c) 
	{
		throw new UnsupportedOperationException("immutable collection");
	}

	public E set(int index, E element) 
	{
		throw new UnsupportedOperationException("immutable collection");
	}

	public int size() 
	{
		return size;
	}

	public List<E> subList(int fromIndex, int toIndex) 
	{
		return null;// not implemented
	}

	public Object[] toArray() 
	{
		int ctr = 0;
		// Sized from the cached count and filled in iteration order.
		Object[] arr = new Object[size];
		for (List<E> il : innerLists)
			for (E e : il)
				arr[ctr++] = e;
		return arr;
	}


	@SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] a) 
	{
		// always a new array of a's type; a itself is not filled
		return (T[])Arrays.copyOf(toArray(), size, a.getClass());
	}

}
