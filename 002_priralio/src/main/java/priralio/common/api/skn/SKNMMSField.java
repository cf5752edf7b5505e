/*
 * Names the fields of an MMS request, grouped as follows: header and login fields, message fields,
 * SKN header fields, and SKN_Data fields that match SKNAttach's properties. Each literal is padded
 * with spaces or tabs and then trimmed, so every constant holds just the bare word.
 */
package priralio.common.api.skn;

public class SKNMMSField {
		
	public static final String HeaderType = "HeaderType       ".trim();
	/**
	 * trim strips the tabs as well as the spaces, so the value is exactly "ID".
	 */
	public static final String ID = "ID         \t\t".trim();
	public static final String PASSWORD = "PASSWORD      \t".trim();
	public static final String REPORTLINE = "REPORTLINE       ".trim();
	public static final String VERSION = "VERSION          ".trim();

	public static final String CODE = "CODE             ".trim();
	public static final String SUBJECT = "SUBJECT          ".trim();
	public static final String RECEIVERNUM = "RECEIVERNUM      ".trim();
	public static final String DATA = "DATA            \t".trim(); // Base64 경로
	public static final String DATE = "DATE            \t".trim(); // 예약 전송
	public static final String CALLBACK = "CALLBACK         ".trim();
	
	public static final String KEY = "KEY          \t".trim();
	public static final String CONTENTTYPE = "CONTENTTYPE      ".trim(); // SHORT or LMS
	public static final String IMAGE = "IMAGE          \t".trim(); // Base64 이미지
	public static final String NET = "NET          \t".trim(); // SKT 통신사 완료보고
		
	//SKN 필드
	public static final String Signature = "Signature        ".trim();
	public static final String FileLength = "FileLength       ".trim();
	public static final String NumberOfContents = "NumberOfContents ".trim();
	public static final String Subject = "Subject          ".trim();
	public static final String Reserved = "Reserved         ".trim();
	
	//SKN_Data 필드
	public static final String ContentType = "ContentType      ".trim();
	public static final String ContentName = "ContentName      ".trim();
	public static final String ServiceDependent = "ServiceDependent ".trim();
	public static final String ContentLength = "ContentLength    ".trim();
	public static final String ContentData = "ContentData      ".trim();
}
