/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: console debug lines ("%s" style).
 */
package yoyozo.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Debug {

	public static void log(String fmt, Object... args) {
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.out.println(now + " [DEBUG] " + Util.format(fmt, args));
	}
}
