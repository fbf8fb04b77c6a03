package com.sl.gmsjrt;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Wraps an Enumeration, resolving WeakReference elements and skipping
 * those whose referents have been garbage collected.
 */
public class GmsEnumerator<T> implements Enumeration<T> {
	
	private Enumeration<T>  source;
	private T pending;
	public GmsEnumerator(Enumeration<T> source) {
		this.source = source;
	}

	/**
	 * fetches the next element in advance; a WeakReference is replaced
	 * by its referent, cleared references are skipped
	 */
	@Override
	public boolean hasMoreElements() {
		if (this.pending != null)  {
			return true;
		}
		if (!this.source.hasMoreElements()) {
			return false;
		}
		try {
			this.pending = this.source.nextElement();
			if (this.pending instanceof WeakReference) {
				this.pending = ((WeakReference<T>)this.pending).get();
				// if non-null, pending object will not be gc'd from now on
				if (this.pending == null) {
					// this reference was cleared --> try the next element
					return hasMoreElements();
				}
			}
		}
		catch (Exception ex) {
			return false;
		}
		return (this.pending != null);
	}

	@Override
	public T nextElement() {
		if (hasMoreElements()) {
			Object obj = this.pending;
			this.pending = null;
			if (obj != null) {
				return (T)obj;
			}
		}
		throw new NoSuchElementException("no more elements");
	}
	
}
