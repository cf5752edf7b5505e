/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: a stopwatch in milliseconds.
 */
package yoyozo.util;

public class SpeedGun {

	private long mStart = System.currentTimeMillis();
	private long mStop = -1;

	public void start() {
		mStart = System.currentTimeMillis();
		mStop = -1;
	}

	public void stop() {
		mStop = System.currentTimeMillis();
	}

	/** stop() 후에는 start~stop, 그 전에는 start~지금 */
	public long getElapsedTime() {
		long end = mStop < 0 ? System.currentTimeMillis() : mStop;
		return end - mStart;
	}
}
