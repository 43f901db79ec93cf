/*
 * Keeps a sliding window of the newest elements, dropping the oldest on overflow.
 */
package com.umeng.umeng4aplus.ext;

import java.util.LinkedList;

/**
 * A queue that holds at most size elements. offer appends at the tail and, once full, drops the
 * head; index 0 is the oldest element. Not synchronized: PageManager guards each queue with a lock.
 */
public class FixedQueue<E> {
	private final int mSize;
	private final LinkedList<E> mItems = new LinkedList<E>();

	public FixedQueue(int size) {
		mSize = size;
	}

	public boolean offer(E e) {
		// With size 3 and A,B,C held, offer(D) polls A and leaves B,C,D; a size of 0 or less still
		// keeps one element.
		if (mItems.size() >= mSize) {
			mItems.poll();
		}
		return mItems.offer(e);
	}

	public E at(int index) {
		return mItems.get(index);
	}

	public void setAt(int index, E e) {
		mItems.set(index, e);
	}
}
