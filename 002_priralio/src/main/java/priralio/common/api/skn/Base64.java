package priralio.common.api.skn;

import java.io.IOException;
import java.util.Arrays;

/**
 * Base64 인코딩 (Robert Harder 의 public domain Base64 중 쓰는 부분만, JDK java.util.Base64 로 처리)
 */
public class Base64 {

	/**
	 * 줄바꿈 없이 인코딩한다.
	 */
	public static byte[] encodeBytesToBytes(byte[] source) {
		return java.util.Base64.getEncoder().encode(source);
	}

	/**
	 * source[off, off+len) 를 줄바꿈 없이 인코딩한다.
	 * @param options : 쓰지 않는다 (부르는 쪽은 0 을 넘긴다)
	 * @throws IOException 부르는 쪽(KskyBContentsMaker)이 잡는 원래 선언
	 */
	public static byte[] encodeBytesToBytes(byte[] source, int off, int len, int options) throws IOException {
		return encodeBytesToBytes(Arrays.copyOfRange(source, off, off + len));
	}
}
