/*
 * Chains a list of iterables into one read-only iterator, yielding each iterable's elements in
 * list order and asking the next iterable for its iterator only once the current one is used up.
 */
package com.syvevio.nimble.util;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class IteratorOfIterators<E> implements Iterator<E>
{
	private Iterator<? extends Iterable<E>> innerIters;
	/**
	 * Null until the first hasNext call.
	 */
	private Iterator<E> currentIt;
	
	public IteratorOfIterators(List<? extends Iterable<E>> iters)
	{
		this.innerIters = iters.iterator();
	}
	
	public boolean hasNext() 
	{
		// Skips exhausted and empty iterables; next calls it to move currentIt forward first.
		while ((currentIt == null) || !currentIt.hasNext())
		{
			if (!innerIters.hasNext())
				return false;
			currentIt = innerIters.next().iterator();
		}
		return true;
	}

	public E next() 
	{
		if (!hasNext())
			throw new NoSuchElementException();
		return currentIt.next();
	}

	public void remove() 
	{
		throw new UnsupportedOperationException("immutable iterator");
	}

}
