/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: hex dump for error messages.
 */
package yoyozo.util;

public class Hex {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/** "41 42 0D 0A" 형식. 범위를 벗어난 부분은 버린다 */
	public static String getHexStr(byte[] b, int off, int len) {
		if (b == null) {
			return "";
		}
		int from = Math.max(0, off);
		int to = Math.min(b.length, off + Math.max(0, len));
		StringBuilder sb = new StringBuilder(Math.max(0, to - from) * 3);
		for (int i = from; i < to; i++) {
			if (i > from) {
				sb.append(' ');
			}
			sb.append(DIGITS[(b[i] >> 4) & 0x0F]).append(DIGITS[b[i] & 0x0F]);
		}
		return sb.toString();
	}
}
