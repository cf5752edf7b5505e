/*
 * Holds the field-name keys for the ARREO MMS packet schema, such as user credentials, message
 * sequence, phone and callback numbers, subject, dates, carrier and attachment name and size. Each
 * constant is trimmed, so its value equals its own bare name.
 */
package priralio.mms.api.arreo;

// ARREOMMSPacket 스키마의 필드 이름 (LGUMMSField 와 같은 방식)
public class ARREOMMSField {
	public static final String UserID	= "UserID           ".trim();
	public static final String UserPwd	= "UserPwd          ".trim();
	public static final String Version	= "Version          ".trim();
	public static final String Reserved	= "Reserved         ".trim();
	public static final String Code		= "Code             ".trim();
	public static final String MsgSeq	= "MsgSeq           ".trim();
	public static final String Phone		= "Phone            ".trim();
	public static final String Callback	= "Callback         ".trim();
	public static final String Subject	= "Subject          ".trim();
	public static final String MsgType	= "MsgType          ".trim();
	public static final String MsgLen	= "MsgLen           ".trim();
	public static final String OprSendDate	= "OprSendDate      ".trim();
	public static final String DoneDate	= "DoneDate         ".trim();
	public static final String Telecom	= "Telecom          ".trim();
	/**
	 * AttachName and AttachSize have no padding, so trim leaves them unchanged; the result is the
	 * same as for the padded constants.
	 */
	public static final String AttachName	= "AttachName".trim();
	public static final String AttachSize	= "AttachSize".trim();
}
