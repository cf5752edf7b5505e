/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: console debug lines ("%s" style).
 */
package yoyozo.util;

public class Debug {

	public static void log(String fmt, Object... args) {
		Util.llog("[DEBUG] " + fmt, args);
	}
}
