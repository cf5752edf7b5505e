/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: a date formatter bound to one pattern.
 */
package yoyozo.util;

public class Time {

	private final String mPattern;

	public Time(String pattern) {
		mPattern = pattern;
	}

	/** 현재 시각 */
	public String toFormat() {
		return toFormat(System.currentTimeMillis());
	}

	public String toFormat(long millis) {
		return Timex.toFormat(millis, mPattern);
	}
}
