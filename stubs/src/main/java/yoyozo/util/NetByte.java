/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: codec for fixed-width binary packet fields.
 * Text is KS C 5601 (EUC-KR), padded with 0x00; numbers are big-endian unsigned.
 */
package yoyozo.util;

public class NetByte {

	public static void clear(byte[] b) {
		if (b != null) {
			java.util.Arrays.fill(b, (byte) 0);
		}
	}

	public static void clear(byte[] b, int off, int len) {
		if (b == null) {
			return;
		}
		int from = Math.max(0, off);
		int to = Math.min(b.length, off + len);
		if (from < to) {
			java.util.Arrays.fill(b, from, to, (byte) 0);
		}
	}

	/** s 를 EUC-KR 로 b[off..off+len) 에 쓴다. 넘치면 2바이트 문자를 가르지 않고 자르고, 나머지는 0x00 */
	public static void encodeString(String s, byte[] b, int off, int len) {
		encodeString(s, b, off, len, (char) 0);
	}

	public static void encodeString(String s, byte[] b, int off, int len, char pad) {
		if (b == null || off < 0) {
			return;
		}
		len = Math.min(len, b.length - off);
		if (len <= 0) {
			return;
		}
		byte[] src = s == null ? new byte[0] : s.getBytes(Util.EUC_KR);
		int n = safeLength(src, len);
		System.arraycopy(src, 0, b, off, n);
		java.util.Arrays.fill(b, off + n, off + len, (byte) pad);
	}

	/** 2바이트 문자(첫 바이트 >= 0x80)를 가르지 않는 max 이하의 길이 */
	static int safeLength(byte[] src, int max) {
		if (src.length <= max) {
			return src.length;
		}
		int i = 0;
		while (i < max) {
			int w = (src[i] & 0x80) != 0 ? 2 : 1;
			if (i + w > max) {
				break;
			}
			i += w;
		}
		return i;
	}

	/** EUC-KR 로 읽는다. 첫 0x00 에서 멈춘다 */
	public static String decodeString(byte[] b, int off, int len) {
		if (b == null) {
			return "";
		}
		int from = Math.max(0, off);
		int to = Math.min(b.length, off + len);
		int end = from;
		while (end < to && b[end] != 0) {
			end++;
		}
		if (end <= from) {
			return "";
		}
		return new String(b, from, end - from, Util.EUC_KR);
	}

	/** big-endian, len 바이트 (1/2/4...) */
	public static void encodeUnsignedInt(int v, byte[] b, int off, int len) {
		for (int i = len - 1; i >= 0; i--) {
			b[off + i] = (byte) (v & 0xFF);
			v >>>= 8;
		}
	}

	public static long decodeUnsignedInt(byte[] b, int off, int len) {
		long v = 0;
		for (int i = 0; i < len; i++) {
			v = (v << 8) | (b[off + i] & 0xFF);
		}
		return v;
	}

	public static void arraycopy(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
	}
}
