/*
 * Maps a file name's extension, ignoring case, to a one-letter content code, or returns null when
 * the extension is not listed.
 */
package priralio.mms.api;

public class LGUContentType {
	public static String contentType(String filename) {
		try {
			// With no dot, lastIndexOf gives -1, so the whole name is treated as the extension; a
			// null name throws, and the catch falls through to null.
			String ext = filename.substring(filename.lastIndexOf(".")+1);
			if ("jpg".equalsIgnoreCase(ext)) return "I";
			else if ("png".equalsIgnoreCase(ext)) return "I";
			else if ("sis".equalsIgnoreCase(ext)) return "I";
			else if ("bmp".equalsIgnoreCase(ext)) return "I";
			else if ("skm".equalsIgnoreCase(ext)) return "M";
			else if ("mmf".equalsIgnoreCase(ext)) return "A";
			else if ("k3g".equalsIgnoreCase(ext)) return "M";
			else if ("skvm".equalsIgnoreCase(ext)) return "M";
			else if ("txt".equalsIgnoreCase(ext)) return "T";
			else if ("html".equalsIgnoreCase(ext)) return "H";
			else if ("htm".equalsIgnoreCase(ext)) return "H";
		} catch (Exception e) {
		}

		return null;
	}
}
