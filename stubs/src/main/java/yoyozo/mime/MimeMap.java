/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: file extension for a MIME type.
 */
package yoyozo.mime;

import java.util.HashMap;

public class MimeMap {

	private static final HashMap<String, String> EXT = new HashMap<String, String>();

	static {
		String[][] map = {
			{ "image/jpeg", "jpg" }, { "image/jpg", "jpg" }, { "image/pjpeg", "jpg" }, { "image/gif", "gif" },
			{ "image/png", "png" }, { "image/bmp", "bmp" }, { "image/x-ms-bmp", "bmp" }, { "image/tiff", "tif" },
			{ "text/plain", "txt" }, { "text/html", "html" }, { "text/xml", "xml" },
			{ "audio/mpeg", "mp3" }, { "audio/mp3", "mp3" }, { "audio/mp4", "m4a" }, { "audio/amr", "amr" },
			{ "audio/midi", "mid" }, { "audio/mid", "mid" }, { "audio/wav", "wav" }, { "audio/x-wav", "wav" },
			{ "audio/aac", "aac" }, { "audio/qcelp", "qcp" }, { "audio/3gpp", "3gp" },
			{ "video/mp4", "mp4" }, { "video/3gpp", "3gp" }, { "video/3gpp2", "3g2" }, { "video/k3g", "k3g" },
			{ "video/skm", "skm" }, { "video/mpeg", "mpg" }, { "video/quicktime", "mov" }, { "video/x-msvideo", "avi" },
			{ "application/pdf", "pdf" }, { "application/zip", "zip" }, { "text/x-vcard", "vcf" }, { "text/vcard", "vcf" },
		};
		for (String[] m : map) {
			EXT.put(m[0], m[1]);
		}
	}

	/** "image/jpeg" -> "jpg". 파라미터(";charset=...")는 무시. 모르면 "" */
	public static String getExtensionWithMimeType(String mime) {
		if (mime == null) {
			return "";
		}
		String key = mime.trim().toLowerCase();
		int semi = key.indexOf(';');
		if (semi >= 0) {
			key = key.substring(0, semi).trim();
		}
		String ext = EXT.get(key);
		if (ext != null) {
			return ext;
		}
		// 모르는 타입은 subtype 을 그대로 (x- 제외)
		int slash = key.indexOf('/');
		if (slash >= 0 && slash + 1 < key.length()) {
			String sub = key.substring(slash + 1);
			if (sub.startsWith("x-")) {
				sub = sub.substring(2);
			}
			if (sub.matches("[a-z0-9]{1,5}")) {
				return sub;
			}
		}
		return "";
	}
}
