package priralio.common.api.skn;

import java.io.IOException;

/**
 * Base64 인코딩 (Robert Harder 의 public domain Base64 중 쓰는 부분만, JDK java.util.Base64 로 처리)
 */
public class Base64 {
	public static final int NO_OPTIONS = 0;
	public static final int DO_BREAK_LINES = 8;		// 76 글자마다 '\n'
	public static final int URL_SAFE = 16;			// '-', '_' 사용

	/**
	 * 줄바꿈 없이 인코딩한다.
	 */
	public static byte[] encodeBytesToBytes(byte[] source) {
		return java.util.Base64.getEncoder().encode(source);
	}

	/**
	 * @param source
	 * @param off : 시작 위치
	 * @param len : 길이
	 * @param options : NO_OPTIONS, DO_BREAK_LINES, URL_SAFE
	 * @throws IOException 지원하지 않는 옵션
	 */
	public static byte[] encodeBytesToBytes(byte[] source, int off, int len, int options) throws IOException {
		if(source == null)
			throw new NullPointerException("Cannot serialize a null array.");
		if(off < 0 || len < 0 || off + len > source.length)
			throw new IllegalArgumentException("Cannot have offset of " + off + " and length of " + len + " with array of length " + source.length);
		if((options & ~(DO_BREAK_LINES | URL_SAFE)) != 0)
			throw new IOException("unsupported options=[" + options + "]");

		byte[] src = source;
		if(off != 0 || len != source.length) {
			src = new byte[len];
			System.arraycopy(source, off, src, 0, len);
		}

		byte[] out;
		if((options & URL_SAFE) != 0)
			out = java.util.Base64.getUrlEncoder().encode(src);
		else
			out = java.util.Base64.getEncoder().encode(src);

		if((options & DO_BREAK_LINES) == 0 || out.length <= 76)
			return out;

		// 76 글자마다 줄바꿈 (마지막 줄 뒤에는 없음)
		byte[] broken = new byte[out.length + (out.length - 1) / 76];
		int p = 0;
		for(int i = 0; i < out.length; i += 76) {
			if(i > 0) broken[p++] = '\n';
			int n = Math.min(76, out.length - i);
			System.arraycopy(out, i, broken, p, n);
			p += n;
		}
		return broken;
	}
}
