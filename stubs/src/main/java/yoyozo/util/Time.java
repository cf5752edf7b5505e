/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: a date formatter bound to one pattern.
 */
package yoyozo.util;

import java.text.SimpleDateFormat;
import java.util.Date;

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
		// SimpleDateFormat 은 thread safe 가 아니므로 매번 만든다
		return new SimpleDateFormat(mPattern).format(new Date(millis));
	}
}
