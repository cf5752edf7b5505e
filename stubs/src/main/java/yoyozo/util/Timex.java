/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: date/time formatting helpers.
 */
package yoyozo.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Timex {

	/** 현재 시각 yyyyMMddHHmmss */
	public static String toFormat14() {
		return toFormat(System.currentTimeMillis(), "yyyyMMddHHmmss");
	}

	public static String toFormat14(long millis) {
		return toFormat(millis, "yyyyMMddHHmmss");
	}

	public static String toFormat(String pattern) {
		return toFormat(System.currentTimeMillis(), pattern);
	}

	public static String toFormat(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/** yyyyMMddHHmmss (앞 14자리) 를 epoch ms 로. null 이나 잘못된 값은 0 */
	public static long toMillis14(String s) {
		if (s == null) {
			return 0;
		}
		s = s.trim();
		if (s.length() < 14) {
			return 0;
		}
		s = s.substring(0, 14);
		for (int i = 0; i < 14; i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') {
				return 0;
			}
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		sdf.setLenient(false);
		ParsePosition pp = new ParsePosition(0);
		Date d = sdf.parse(s, pp);
		if (d == null || pp.getIndex() != 14) {
			return 0;
		}
		return d.getTime();
	}
}
