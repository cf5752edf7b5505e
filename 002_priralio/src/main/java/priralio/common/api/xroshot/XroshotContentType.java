/*
 * Maps a file name's extension to "IMG" for jpg or sis, ignoring case; any other name, or an
 * exception, gives null.
 */
package priralio.common.api.xroshot;

public class XroshotContentType {

	public static String contentType(String filename){
		try {

			String ext = filename.substring(filename.lastIndexOf(".") + 1);
			if("jpg".equalsIgnoreCase(ext)) {
				return "IMG";
			} else if("sis".equalsIgnoreCase(ext)) {
				return "IMG";
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}
	
}
