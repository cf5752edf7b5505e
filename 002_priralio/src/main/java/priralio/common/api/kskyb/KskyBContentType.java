/*
 * Maps a file name's extension to one of KskyBAttach's content category codes, ignoring case.
 */
package priralio.common.api.kskyb;

/**
 * 확장자를 보고 Content 타입을 알아내려는 클래스
 *
 */
public class KskyBContentType {

	public static String contentType(String filename) {
		try {
			// The extension is the text after the last dot; with no dot lastIndexOf gives -1, so
			// the whole name is used, e.g. "txt" yields TXT. A null name throws, and the catch
			// returns null.
			String ext = filename.substring(filename.lastIndexOf(".") + 1);
			if ( "jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext) ) {
				return KskyBAttach.AT_IMAGE;
			} else if ( "sis".equalsIgnoreCase(ext) ) {
				return KskyBAttach.AT_IMAGE;
			} else if ( "bmp".equalsIgnoreCase(ext) ) {
				return KskyBAttach.AT_IMAGE;
			} else if ( "skm".equalsIgnoreCase(ext) ) {
                return KskyBAttach.AT_MOVIE;
            } else if ( "mmf".equalsIgnoreCase(ext) ) {
                return KskyBAttach.AT_AUDIO;
            } else if ( "k3g".equalsIgnoreCase(ext) ) {
                return KskyBAttach.AT_MOVIE;
            } else if ( "skvm".equalsIgnoreCase(ext) ) {
                return KskyBAttach.AT_MOVIE;
            }
			
			// Any extension not matched above except txt is classed as UNKNOWN.
			if ( !"txt".equalsIgnoreCase(ext) ) {
				return KskyBAttach.AT_UNKNOWN;
			}

			return KskyBAttach.AT_TEXT;
		} catch (Exception e) {
			return null;
		}
	}
}
