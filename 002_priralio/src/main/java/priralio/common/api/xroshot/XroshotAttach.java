/*
 * Carries one attachment's metadata and content reference for the xroshot API. Calling
 * setContentFileName fills name, type, length and referType from a file path in one step; for
 * in-memory content the caller sets contentData, contentLength and referType itself. The other
 * members are plain accessors over these shared fields.
 */
package priralio.common.api.xroshot;

import java.io.File;

import yoyozo.util.Filex;

public class XroshotAttach {
	
	int startPos;
	public int getStartPos() {
		return startPos;
	}
	
	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}
	
	// Attach의 파일명을 사용할것인지 스트림을 사용할 것인지 (RT_*)
	int referType = -1;
	
	String contentFileName = null;
	String uploadPath = null;
	String contentType = null;
	String contentName = null;
	
	// ALL, IMG, TXT  ...
	String serviceDependent = AT_ALL;
	
	String reserved = null;
	int contentLength = 0;
	
	byte[] contentData;
	
	/**
	 * Values for referType; the field starts at -1, equal to RT_UNDEFINED, until a setter changes
	 * it.
	 */
	public static final int RT_UNDEFINED = -1;
	public static final int RT_FILENAME = 10;
	public static final int RT_STREAM = 11;
	
	/**
	 * Values for serviceDependent, which defaults to AT_ALL.
	 */
	public static final String AT_TEXT = "TXT";
	public static final String AT_IMAGE = "IMG";
	public static final String AT_LGT = "LGT";
	public static final String AT_KT = "KTF";
	public static final String AT_SKT = "SKT";
	public static final String AT_ALL = "ALL";
	
	public String getUploadPath() {
		return uploadPath;
	}
	public void setUploadPath(String uploadPath) {
		this.uploadPath = uploadPath;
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
	
	/**
	 * The path is stored before the try, so it stays even if deriving the rest fails; on failure
	 * contentName becomes "" while fields already set keep their new values and referType is not
	 * switched to RT_FILENAME.
	 */
	public void setContentFileName(String path){
		contentFileName = path;
		try {
			setContentName(new File(contentFileName).getName());
			// Yields "IMG" for .jpg or .sis names and null for any other name.
			setContentType(XroshotContentType.contentType(getContentName()));
			setContentLength((int) Filex.getSize(getContentFileName()));
			setReferType(RT_FILENAME);
		} catch (Exception e){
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
	public byte[] getContentData() {
		return contentData;
	}
	public void setContentData(byte[] contentData) {
		this.contentData = contentData;
	}
	
	
	
}
