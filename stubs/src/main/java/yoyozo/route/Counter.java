/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: one route (session id) and its send ratio.
 */
package yoyozo.route;

public class Counter {

	final String mId;
	final int mRatio;
	int mCurrent = 0; // Distributor 가 쓰는 현재 가중치

	/** ratio 가 1 보다 작으면 1 */
	public Counter(String sessionId, int ratio) {
		mId = sessionId;
		mRatio = ratio < 1 ? 1 : ratio;
	}

	@Override
	public String toString() {
		return mId + ":" + mRatio;
	}
}
