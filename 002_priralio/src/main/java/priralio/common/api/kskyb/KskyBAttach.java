/*
 * Describes one attachment through its name, category code, carrier scope, length, data and a
 * reference kind. The constants give the allowed values: RT_* for how the content is referred to,
 * the first AT_* group for content categories, and the second AT_* group for carrier scope. Most
 * members are plain accessors. setContentFileName is the one setter that also fills other fields
 * from the path it is given.
 */
package priralio.common.api.kskyb;

import java.io.File;

public class KskyBAttach {

	public static final int RT_UNDEFINED  = -1;
	public static final int RT_FILENAME   = 10;
	public static final int RT_STREAM     = 11;

	public static final String AT_TEXT  = "TXT";
	public static final String AT_IMAGE = "IMG";
	public static final String AT_AUDIO = "AUD";
	public static final String AT_MOVIE = "VID";
	public static final String AT_UNKNOWN = "UNKNOWN";

	public static final String AT_LGT = "LGT";
	public static final String AT_KT  = "KTF";
	public static final String AT_SKT = "SKT";
	public static final String AT_ALL = "ALL";

	/**
	 * Stays RT_UNDEFINED until setReferType is called or setContentFileName finishes without an
	 * exception.
	 */
	int referType = RT_UNDEFINED;
	String contentFileName = null;
	String contentType = null;
	String contentName = null;

	/**
	 * Defaults to AT_ALL, so an attachment not restricted by a setter applies to every carrier
	 * code.
	 */
	String serviceDependent = AT_ALL;
	String reserved = null;
	
	int contentLength = 0;
	String contentData;
	
	public KskyBAttach(){}
	
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	int startPos;
	
	
	
	public int getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public String getContentName() {
		return contentName;
	}
	public void setContentName(String contentName) {
		this.contentName = contentName;
	}
	public int getReferType() {
		return referType;
	}
	public void setReferType(int referType) {
		this.referType = referType;
	}

	public String getContentFileName() {
		return contentFileName;
	}
	public void setContentFileName(String contentFileName) {
		this.contentFileName = contentFileName;

		// 자동으로 채워지는 값들
		try {
			// Derives name, type and refer kind from the path, e.g. "/tmp/a.jpg" gives name
			// "a.jpg", type "IMG" and RT_FILENAME.
			setContentName(new File(contentFileName).getName());
			setContentType(KskyBContentType.contentType(getContentName()));
			setReferType(RT_FILENAME);
		} catch (Exception e) {
		    setContentName("");
		}
	}
	public String getServiceDependent() {
		return serviceDependent;
	}
	public void setServiceDependent(String serviceDependent) {
		this.serviceDependent = serviceDependent;
	}
	public String getReserved() {
		return reserved;
	}
	public void setReserved(String reserved) {
		this.reserved = reserved;
	}
	public int getContentLength() {
		return contentLength;
	}
	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}
	public String getContentData() {
		return contentData;
	}
	public void setContentData(String contentData) {
		this.contentData = contentData;
	}


	

	
}
