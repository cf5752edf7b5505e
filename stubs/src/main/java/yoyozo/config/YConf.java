/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: static reader of a "key = value" file
 * (legacy agent.conf, Security.conf of the LGU+ security library).
 *
 * Format: "key = value" lines, '#' starts a comment (at the line start, or after a blank),
 * "[group]" lines open a group, a key may repeat (getArrayList gives all values in file order).
 *
 * com.priralio.conf.ConfigInfo extends this class and hides setFile/reload/get(String,String) with
 * the same static signatures, and declares private get(String,String,String), getInt(String,int) and
 * getInt(String,String,int): those three must not exist here (a weaker-access hide does not compile).
 */
package yoyozo.config;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import yoyozo.util.Filex;
import yoyozo.util.Util;

public class YConf {

	/** 한 줄: group, key, value */
	private static final class Entry {
		final String group;
		final String key;
		final String value;

		Entry(String group, String key, String value) {
			this.group = group;
			this.key = key;
			this.value = value;
		}
	}

	private static String sFile = null;
	private static volatile List<Entry> sEntries = new ArrayList<Entry>();
	private static boolean sParseDoubleSharp = false;

	public static synchronized void setFile(String file) {
		sFile = file;
	}

	/** 설정 파일 경로, 지정 전에는 null */
	public static synchronized String getFile() {
		return sFile;
	}

	/** 원래 뜻은 알 수 없다 (001 ConfigInfo 가 6 을 준다): 쓰지 않는다 */
	public static void exceptionLevel(int level) {
	}

	/** true 면 "##" 을 주석이 아닌 '#' 문자 하나로 읽는다 (001 ConfigInfo 는 false) */
	public static synchronized void parseDoubleSharp(boolean use) {
		sParseDoubleSharp = use;
	}

	/** 파일을 (다시) 읽는다. 파일이 없거나 읽지 못하면 false, 이전 값은 그대로 둔다 */
	public static synchronized boolean reload() {
		byte[] data = Filex.getFile(sFile);
		if (data == null) {
			return false;
		}
		String text = decode(data);
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1); // BOM
		}
		List<Entry> list = new ArrayList<Entry>();
		String group = "";
		for (String raw : text.split("\r\n|\r|\n")) {
			String line = stripComment(raw).trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				group = line.substring(1, line.length() - 1).trim();
				continue;
			}
			int eq = line.indexOf('=');
			if (eq <= 0) {
				continue; // key 없는 줄은 건너뛴다
			}
			list.add(new Entry(group, line.substring(0, eq).trim(), line.substring(eq + 1).trim()));
		}
		sEntries = list;
		return true;
	}

	/** key 의 값 (group 에 상관없이 마지막 값), 없으면 null */
	public static String get(String key) {
		String value = null;
		for (Entry e : sEntries) {
			if (e.key.equals(key)) {
				value = e.value;
			}
		}
		return value;
	}

	/** [group] 안의 key 값, 없으면 null */
	public static String get(String group, String key) {
		String value = null;
		for (Entry e : sEntries) {
			if (e.group.equals(group) && e.key.equals(key)) {
				value = e.value;
			}
		}
		return value;
	}

	/** 숫자 값, 없거나 숫자가 아니면 -1 */
	public static int getInt(String key) {
		return Util.atoi(get(key));
	}

	public static int getInt(String group, String key) {
		return Util.atoi(get(group, key));
	}

	/** 같은 key 의 값 모두 (파일 순서), 없으면 null */
	public static ArrayList<String> getArrayList(String key) {
		ArrayList<String> list = new ArrayList<String>();
		for (Entry e : sEntries) {
			if (e.key.equals(key)) {
				list.add(e.value);
			}
		}
		return list.isEmpty() ? null : list;
	}

	/** 줄 앞 또는 공백 뒤의 '#' 부터 주석. parseDoubleSharp 면 "##" 은 '#' 문자 */
	private static String stripComment(String line) {
		StringBuilder sb = new StringBuilder(line.length());
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '#') {
				if (sParseDoubleSharp && i + 1 < line.length() && line.charAt(i + 1) == '#') {
					sb.append('#');
					i++;
					continue;
				}
				if (i == 0 || Character.isWhitespace(line.charAt(i - 1))) {
					break;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** UTF-8 이 아니면 EUC-KR(MS949) 로 읽는다 */
	private static String decode(byte[] data) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException e) {
			Charset cs = Charset.isSupported("MS949") ? Charset.forName("MS949") : StandardCharsets.ISO_8859_1;
			return new String(data, cs);
		}
	}
}
