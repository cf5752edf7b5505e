/*
 * Holds one attachment's metadata and payload: how it is referenced, file name, content type and
 * name, service tag, reserved text, length and data string. Setting a file name fills in the
 * content name and type, and marks the attachment as referenced by file name. Every other field is
 * set directly through its own setter.
 */
package priralio.common.api.skn;

import java.io.File;

public class SKNAttach {
	/**
	 * Offset stored through its getter and setter only; no code in this class reads it.
	 */
	int startPos;
	public int getStartPos() {
		return startPos;
	}
	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	/**
	 * Defaults: refer type stays RT_UNDEFINED until a file name is set successfully, and service
	 * dependency defaults to AT_ALL.
	 */
	int referType = RT_UNDEFINED;	
	String contentFileName = null;
	String contentType = null;
	String contentName = null;
	String serviceDependent = AT_ALL;
	String reserved = null;
	int contentLength = 0;
	String contentData;

	/**
	 * Only RT_FILENAME is assigned inside this class; RT_STREAM must be set by callers.
	 */
	public static final int RT_UNDEFINED = -1;
	public static final int RT_FILENAME = 10;
	public static final int RT_STREAM = 11;
	
	/**
	 * TXT, IMG, AUD and VID are the values SKNContentType returns; AT_ALL is the default service
	 * dependency.
	 */
	public static final String AT_TEXT = "TXT";
	public static final String AT_IMAGE = "IMG";
	public static final String AT_AUDIO = "AUD";
	public static final String AT_MOVIE = "VID";
	public static final String AT_LGT = "LGT";
	public static final String AT_KT = "KTF";
	public static final String AT_SKT = "SKT";
	public static final String AT_ALL = "ALL";
	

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
	/**
	 * The content name is the last path element and the type comes from its extension. For
	 * example, "/tmp/a.JPG" gives name "a.JPG", type "IMG" and refer type 10. An unknown extension
	 * stores a null type but still sets RT_FILENAME.
	 */
	public void setContentFileName(String contentFileName) {
		this.contentFileName = contentFileName;
		
		try{
			setContentName(new File(contentFileName).getName());
			setContentType(SKNContentType.contentType(getContentName()));
			setReferType(SKNAttach.RT_FILENAME);
		} catch(Exception e){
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
	
	@Override
	public String toString() {
		return "attach [contentType=" + contentType + ", contentData=" + contentData + ", contentName=" + contentName + ", serviceDependent=" + serviceDependent + "]";
	}
}
