/*
 * Maps a file name's extension, case-insensitively, to one of SKNAttach's content type codes, or
 * null.
 */
package priralio.common.api.skn;

public class SKNContentType {

	public static String contentType(String filename) {
		try {
			// With no dot, lastIndexOf gives -1, so the whole name is taken as the extension:
			// "txt" maps to "TXT". A null name throws and is caught, returning null.
			String ext	= filename.substring(filename.lastIndexOf(".") + 1);
			
			if ("jpg".equalsIgnoreCase(ext)) {
				return SKNAttach.AT_IMAGE;
			} else if ("sis".equalsIgnoreCase(ext)) {
				return SKNAttach.AT_IMAGE;
			} else if ("bmp".equalsIgnoreCase(ext)) {
				return SKNAttach.AT_IMAGE;
			} else if ("skm".equalsIgnoreCase(ext)) {
				return SKNAttach.AT_MOVIE;
			} else if ("mmf".equalsIgnoreCase(ext)) {
				return SKNAttach.AT_AUDIO;
			} else if ("k3g".equalsIgnoreCase(ext)) {
				return SKNAttach.AT_MOVIE;
			} else if ("skvm".equalsIgnoreCase(ext)) {
				return SKNAttach.AT_MOVIE;
			} else if ("txt".equalsIgnoreCase(ext)) {
				return SKNAttach.AT_TEXT;
			} else {
				return null;
			}	
		} catch (Exception e) {
			return null;
		}
	}
	
}
