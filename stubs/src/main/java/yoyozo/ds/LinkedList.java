/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: a synchronized FIFO of recently sent keys
 * with a fast containsKey (the caller keeps it bounded with count()/poll()).
 */
package yoyozo.ds;

import java.util.ArrayDeque;
import java.util.HashMap;

public class LinkedList<T> {

	private final ArrayDeque<T> mQueue = new ArrayDeque<T>();
	private final HashMap<T, Integer> mCount = new HashMap<T, Integer>();

	public synchronized void add(T item) {
		if (item == null) {
			return;
		}
		mQueue.addLast(item);
		Integer n = mCount.get(item);
		mCount.put(item, n == null ? 1 : n + 1);
	}

	public synchronized boolean containsKey(T item) {
		return item != null && mCount.containsKey(item);
	}

	public synchronized int count() {
		return mQueue.size();
	}

	/** 가장 오래된 것을 꺼낸다. 비었으면 null */
	public synchronized T poll() {
		T item = mQueue.pollFirst();
		if (item != null) {
			Integer n = mCount.get(item);
			if (n == null || n <= 1) {
				mCount.remove(item);
			} else {
				mCount.put(item, n - 1);
			}
		}
		return item;
	}
}
