/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: in-memory FIFO shared between threads
 * (send queues, MO queues, statistics queues of ResourceManager).
 */
package yoyozo.queue;

import java.util.ArrayDeque;

public class Que<T> {

	private final ArrayDeque<T> mQue = new ArrayDeque<T>();
	private final int mMaxSize;

	/** 크기 제한 없음 */
	public Que() {
		this(0);
	}

	/** maxSize 이하로만 쌓는다 (0 이하면 제한 없음) */
	public Que(int maxSize) {
		mMaxSize = maxSize;
	}

	/** 뒤에 넣는다. 넣은 뒤의 크기, 가득 찼으면 -1 (null 은 -2) */
	public synchronized int push(T data) {
		if (data == null) {
			return -2;
		}
		if (mMaxSize > 0 && mQue.size() >= mMaxSize) {
			return -1;
		}
		mQue.addLast(data);
		return mQue.size();
	}

	/** 앞에서 꺼낸다. 비었으면 기다리지 않고 null */
	public synchronized T pop() {
		return mQue.pollFirst();
	}

	public synchronized int size() {
		return mQue.size();
	}

	public synchronized int count() {
		return mQue.size();
	}

	public synchronized void clear() {
		mQue.clear();
	}
}
