package com.syvevio.nimble.util;

import java.util.Iterator;
import java.util.List;

/**
 * Walks the given iterables in list order as one sequence; remove is not supported.
 */
public class IteratorOfIterators<E> implements Iterator<E>
{
	private Iterator<? extends Iterable<E>> innerIters;
	private Iterator<E> currentIt;
	
	public IteratorOfIterators(List<? extends Iterable<E>> iters)
	{
		this.innerIters = iters.iterator();
	}
	
	public boolean hasNext() 
	{
		// Skips exhausted and empty iterables; next relies on hasNext having moved currentIt
		// forward first.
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
		return currentIt.next();
	}

	public void remove() 
	{
		throw new UnsupportedOperationException("immutable iterator");
	}

}
