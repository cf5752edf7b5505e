/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: static helpers.
 */
package yoyozo.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

public class Util {

	static final Charset EUC_KR = Charset.forName("EUC-KR");

	public static void sleep(long ms) {
		if (ms <= 0) {
			return;
		}
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** 앞뒤 공백을 뺀 10진수. null, 빈 값, 숫자가 아니면 -1 */
	public static int atoi(String s) {
		long v = atol(s);
		if (v > Integer.MAX_VALUE || v < Integer.MIN_VALUE) {
			return -1;
		}
		return (int) v;
	}

	public static long atol(String s) {
		if (s == null) {
			return -1;
		}
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** 표준출력에 시각과 함께 한 줄 */
	public static void llog(Object o) {
		System.out.println(now() + " " + str(o));
	}

	public static void llog(String fmt, Object... args) {
		System.out.println(now() + " " + format(fmt, args));
	}

	public static void log(String msg) {
		System.out.println(now() + " " + msg);
	}

	private static String now() {
		return Timex.toFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}

	/** 숫자만 남긴다. 숫자가 없으면 리터럴 "" (호출부가 == "" 로 비교한다) */
	public static String getNumbers(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			}
		}
		if (sb.length() == 0) {
			return "";
		}
		return sb.toString();
	}

	/** 뒤쪽 공백 제거. null 은 "" */
	public static String rtrim(String s) {
		if (s == null) {
			return "";
		}
		int end = s.length();
		while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
			end--;
		}
		return s.substring(0, end);
	}

	/** EUC-KR 기준 maxBytes 바이트 이내로 자른다. 2바이트 문자를 가르지 않는다. */
	public static String cutString(String s, int maxBytes) {
		if (s == null) {
			return "";
		}
		if (maxBytes <= 0) {
			return "";
		}
		CharsetEncoder enc = EUC_KR.newEncoder();
		int bytes = 0;
		int i = 0;
		while (i < s.length()) {
			int cp = s.codePointAt(i);
			int n = Character.charCount(cp);
			int w;
			if (cp < 0x80) {
				w = 1;
			} else if (n == 1 && enc.canEncode((char) cp)) {
				w = 2;
			} else {
				w = 1; // 변환할 수 없는 문자는 '?' 한 바이트가 된다
			}
			if (bytes + w > maxBytes) {
				break;
			}
			bytes += w;
			i += n;
		}
		return s.substring(0, i);
	}

	/** "-key:value" 인자들. "-key" 만 있으면 "" */
	public static Hashtable<String, String> parseArguments(String[] args) {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		if (args == null) {
			return ht;
		}
		for (String a : args) {
			if (a == null || !a.startsWith("-") || a.length() < 2) {
				continue;
			}
			int pos = a.indexOf(':');
			if (pos < 0) {
				ht.put(a.substring(1), "");
			} else if (pos > 1) {
				ht.put(a.substring(1, pos), a.substring(pos + 1));
			}
		}
		return ht;
	}

	/** 글자 그대로의 구분자로 나눈다 (정규식 아님). 빈 토큰도 남긴다. null 은 빈 배열 */
	public static String[] explode(String s, String delim) {
		if (s == null) {
			return new String[0];
		}
		if (delim == null || delim.length() == 0) {
			return new String[] { s };
		}
		ArrayList<String> list = new ArrayList<String>();
		int from = 0;
		int pos;
		while ((pos = s.indexOf(delim, from)) >= 0) {
			list.add(s.substring(from, pos));
			from = pos + delim.length();
		}
		list.add(s.substring(from));
		return list.toArray(new String[0]);
	}

	public static String getLineSeparator() {
		return System.lineSeparator();
	}

	public static boolean isWindows() {
		String os = System.getProperty("os.name");
		return os != null && os.startsWith("Windows");
	}

	/** 스트림 끝까지 읽어 문자열로 (기본 charset) */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = is.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
		} finally {
			is.close();
		}
		return new String(bos.toByteArray());
	}

	/**
	 * "{}" 와 "%s" 를 순서대로 인자로 바꾸고, 그 밖의 %x 는 String.format 에 맡긴다.
	 * 사용자 데이터가 섞인 문자열이므로 예외를 던지지 않는다.
	 */
	public static String format(String fmt, Object... args) {
		if (fmt == null) {
			return "null";
		}
		if (args == null || args.length == 0) {
			return fmt;
		}
		StringBuilder sb = new StringBuilder(fmt.length() + 32);
		int ai = 0;
		int i = 0;
		int n = fmt.length();
		while (i < n) {
			char c = fmt.charAt(i);
			if (c == '{' && i + 1 < n && fmt.charAt(i + 1) == '}' && ai < args.length) {
				sb.append(str(args[ai++]));
				i += 2;
			} else if (c == '%' && i + 1 < n && ai < args.length) {
				int j = i + 1;
				while (j < n && "-+ 0#,.123456789".indexOf(fmt.charAt(j)) >= 0) {
					j++;
				}
				if (j < n && Character.isLetter(fmt.charAt(j))) {
					char conv = fmt.charAt(j);
					String spec = fmt.substring(i, j + 1);
					if (spec.equals("%s")) {
						sb.append(str(args[ai++]));
					} else {
						try {
							sb.append(String.format(spec, args[ai]));
						} catch (RuntimeException e) {
							sb.append(str(args[ai]));
						}
						ai++;
					}
					i = j + 1;
					if (conv == 'n') {
						ai--;
					}
				} else {
					sb.append(c);
					i++;
				}
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static String str(Object o) {
		if (o instanceof byte[]) {
			return new String((byte[]) o);
		}
		if (o instanceof Object[]) {
			return java.util.Arrays.toString((Object[]) o);
		}
		return String.valueOf(o);
	}
}
