/*
 * Holds string constants that name message fields, each equal to its own field name once its
 * padding is trimmed.
 */
package priralio.mms.api;

public class LGUMMSField2 {
	/**
	 * Each literal carries trailing spaces or tabs that trim() removes at class initialisation, so
	 * SESSION_TYPE holds exactly "SESSION_TYPE"; because of the trim() call these are not
	 * compile-time constants and cannot serve as switch case labels.
	 */
	public static final String SESSION_TYPE	= "SESSION_TYPE      ".trim();
	public static final String USER_ID	= "USER_ID           ".trim();
	public static final String USER_PWD	= "USER_PWD          ".trim();
	public static final String AUTH	= "AUTH       ".trim();
	public static final String CIPHER	= "CIPHER       ".trim();
	public static final String VERSION	= "VERSION          ".trim();
	/**
	 * Tab padding is trimmed the same way as spaces, so "CODE\t\t\t\t" becomes "CODE".
	 */
	public static final String CODE	= "CODE\t\t\t\t".trim();
	public static final String SES_KEY	= "SES_KEY         ".trim();
	public static final String MSG_SEQ	= "MSG_SEQ           ".trim();
	public static final String MSG_TYPE	= "MSG_TYPE          ".trim();
	public static final String TEXT_TYPE	= "TEXT_TYPE         ".trim();
	public static final String CONTENTS_TYPE	= "CONTENTS_TYPE     ".trim();
	public static final String SUBUSER_ID	= "SUBUSER_ID        ".trim();
	public static final String SUBJECT	= "SUBJECT\t\t\t".trim();
	public static final String CALLBACK	= "CALLBACK          ".trim();
	public static final String LIST_COUNT	= "LIST_COUNT        ".trim();
	public static final String REPLACE_COUNT	= "REPLACE_COUNT\t\t".trim();
	public static final String MSG_SUB_SEQ	= "MSG_SUB_SEQ\t\t".trim();
	public static final String RECEIVER	= "RECEIVER\t\t".trim();
	public static final String SENDER	= "SENDER\t\t".trim();

	public static final String LIST	= "LIST  ".trim();
	public static final String REPLACE	= "REPLACE  ".trim();
	public static final String DONE_DATE	= "DONE_DATE\t\t".trim();
	
	/**
	 * These last three also trim to their bare names, for example RSLT_DATE to "RSLT_DATE".
	 */
	public static final String RSLT_DATE = "RSLT_DATE\t\t".trim();
	public static final String READ_DATE = "READ_DATE\t\t".trim();
	public static final String TELECOM = "TELECOM\t\t".trim();
}
