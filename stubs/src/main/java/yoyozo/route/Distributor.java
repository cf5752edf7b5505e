/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: weighted round robin of session ids by send ratio
 * (smooth: ratios 2:1 give a, b, a, a, b, a ...). Shared by threads, so synchronized.
 */
package yoyozo.route;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

public class Distributor {

	private final LinkedHashMap<String, Counter> mCounters = new LinkedHashMap<String, Counter>();

	/** 같은 id 가 있으면 바꾼다 */
	public synchronized void add(Counter c) {
		if (c == null || c.mId == null) {
			return;
		}
		mCounters.remove(c.mId);
		mCounters.put(c.mId, c);
		for (Counter x : mCounters.values()) {
			x.mCurrent = 0;
		}
	}

	public synchronized void delete(String id) {
		if (id != null && mCounters.remove(id) != null) {
			for (Counter x : mCounters.values()) {
				x.mCurrent = 0;
			}
		}
	}

	public synchronized boolean containsKey(String id) {
		return id != null && mCounters.containsKey(id);
	}

	/** 다음 id. 비었으면 null */
	public synchronized String next() {
		Counter best = null;
		int total = 0;
		for (Counter c : mCounters.values()) {
			c.mCurrent += c.mRatio;
			total += c.mRatio;
			if (best == null || c.mCurrent > best.mCurrent) {
				best = c;
			}
		}
		if (best == null) {
			return null;
		}
		best.mCurrent -= total;
		return best.mId;
	}

	/** 복사본 */
	public synchronized Collection<Counter> counters() {
		return new ArrayList<Counter>(mCounters.values());
	}

	@Override
	public synchronized String toString() {
		return "Distributor" + mCounters.values();
	}
}
