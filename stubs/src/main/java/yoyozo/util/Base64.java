/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: Base64 helpers on top of java.util.Base64.
 */
package yoyozo.util;

public class Base64 {

	/** 공백/줄바꿈/0x00 은 건너뛴다. 잘못된 입력은 null */
	public static byte[] decode(String s) {
		if (s == null) {
			return null;
		}
		return decode(s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	public static byte[] decode(byte[] b) {
		if (b == null) {
			return null;
		}
		byte[] clean = new byte[b.length];
		int n = 0;
		for (byte c : b) {
			if (c != '\r' && c != '\n' && c != ' ' && c != '\t' && c != 0) {
				clean[n++] = c;
			}
		}
		try {
			return java.util.Base64.getDecoder().decode(java.util.Arrays.copyOf(clean, n));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** 텍스트(EUC-KR) -> 한 줄짜리 Base64 */
	public static String encode2String(String s) {
		if (s == null) {
			return null;
		}
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(Util.EUC_KR));
	}

	/** encode2String 의 역. 잘못된 입력은 null */
	public static String decode2String(String s) {
		byte[] b = decode(s);
		if (b == null) {
			return null;
		}
		return new String(b, Util.EUC_KR);
	}

	/** lineSep=true 이면 76자마다 CRLF */
	public static String encodeToString(byte[] data, boolean lineSep) {
		if (data == null) {
			return null;
		}
		if (lineSep) {
			return java.util.Base64.getMimeEncoder().encodeToString(data);
		}
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
