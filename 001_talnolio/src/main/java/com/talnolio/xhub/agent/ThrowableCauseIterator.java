/*
 * Walks a throwable's cause chain from the given throwable and records each one it returns. The
 * walk stops at null or at a throwable already seen, so a cycle A to B to A yields A and B only.
 */
package com.talnolio.xhub.agent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

@SuppressWarnings({"rawtypes", "Since15"})
public class ThrowableCauseIterator implements Iterator {

	Throwable current;
	List<Throwable> visited = new LinkedList<Throwable>();

	public ThrowableCauseIterator(Throwable current) {
		this.current = current;
	}

	public boolean hasNext() {
		return current != null && !visited.contains(current);
	}

	// Moves to the cause only after recording the current throwable, and throws
	// NoSuchElementException once the chain is done.
	public Throwable nextThrowable() {
		if (hasNext()) {
			visited.add(current);
			Throwable next = current;
			current = current.getCause();
			return next;
		}
		throw new NoSuchElementException();
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object next() {
		return nextThrowable();
	}
	
}
