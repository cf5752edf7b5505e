/*
 * Holds the field-name keys for the LGUSMSPacket schemas, covering login, addressing, text,
 * timing, carrier and result fields. Each constant trims to its own bare name. ID, PWD, TID,
 * RESULT, DSTADDR, SN, MSGTYPE and MSGLEN have the same values as the PIField constants with those
 * names.
 */
package priralio.sms.api;

// LGUSMSPacket 스키마의 필드 이름 (LGUMMSField 와 같은 방식)
public class LGUSMS {
	/**
	 * Trimming removes the trailing padding, so a key such as "ID" must match exactly the name
	 * used when the schema is built and when the field is read.
	 */
	public static final String ID	= "ID              ".trim();
	public static final String PWD	= "PWD             ".trim();
	public static final String TID	= "TID             ".trim();
	public static final String LINE_TYPE	= "LINE_TYPE       ".trim();
	public static final String RESERVED	= "RESERVED        ".trim();
	public static final String RESULT	= "RESULT          ".trim();
	public static final String PREFIX	= "PREFIX          ".trim();
	public static final String VERSION	= "VERSION         ".trim();
	public static final String AUTH	= "AUTH            ".trim();
	public static final String CIPHER	= "CIPHER          ".trim();
	public static final String SES_KEY	= "SES_KEY         ".trim();
	public static final String REASON	= "REASON          ".trim();
	public static final String ORGADDR	= "ORGADDR         ".trim();
	public static final String DSTADDR	= "DSTADDR         ".trim();
	public static final String CALLBACK	= "CALLBACK        ".trim();
	public static final String TEXT	= "TEXT            ".trim();
	public static final String SN	= "SN              ".trim();
	public static final String SUBID	= "SUBID           ".trim();
	/**
	 * MSGTYPE and MSGLEN are the header field names, the same pair that PIPacket registers as its
	 * 8-byte header.
	 */
	public static final String MSGTYPE	= "MSGTYPE         ".trim();
	public static final String MSGLEN	= "MSGLEN          ".trim();
	public static final String NIGHTBLOCK	= "NIGHTBLOCK      ".trim();
	public static final String NIGHTLIFETIME	= "NIGHTLIFETIME   ".trim();
	public static final String COMFLAG	= "COMFLAG         ".trim();
	public static final String MONET	= "MONET           ".trim();
	public static final String CUSTOMER	= "CUSTOMER        ".trim();
	public static final String ACCEPTTIME	= "ACCEPTTIME      ".trim();
	public static final String COUNT	= "COUNT           ".trim();
	public static final String DELIVERTIME	= "DELIVERTIME     ".trim();
	public static final String RECEIVETIME	= "RECEIVETIME     ".trim();
	public static final String REPORTTIME	= "REPORTTIME      ".trim();
	public static final String MOBILECOM	= "MOBILECOM       ".trim();
	/**
	 * RESULT2 is a separate key from RESULT, so a schema can hold both fields without one value
	 * overwriting the other.
	 */
	public static final String RESULT2	= "RESULT2         ".trim();
	public static final String CHECK	= "CHECK           ".trim();
}
