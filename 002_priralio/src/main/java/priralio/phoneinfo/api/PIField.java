/*
 * Holds the field names that PIPacket uses both to declare its header and body schemas and to read
 * or fill fields by name. Each constant is just a key string, so a mismatch between these names
 * and the schema would break lookups.
 */
package priralio.phoneinfo.api;

// PIPacket 스키마의 필드 이름 (LG U+ 단말정보 조회: 통신사, 모델, MMS 가능, LCD 크기, 스마트폰 여부)
public class PIField {
	/**
	 * Trimming drops the trailing padding, so each value equals the bare name, such as "MSGTYPE".
	 * The padding only lines up the source; the value must match exactly what is passed to the
	 * schema maker and to getString or getInt.
	 */
	public static final String MSGTYPE	= "MSGTYPE         ".trim();
	public static final String MSGLEN	= "MSGLEN          ".trim();
	public static final String TID		= "TID             ".trim();
	public static final String ID		= "ID              ".trim();
	public static final String PWD		= "PWD             ".trim();
	public static final String RESULT	= "RESULT          ".trim();
	public static final String DSTADDR	= "DSTADDR         ".trim();
	public static final String SN		= "SN              ".trim();
	public static final String TEL		= "TEL             ".trim();
	public static final String MODEL	= "MODEL           ".trim();
	public static final String MMS_YN	= "MMS_YN          ".trim();
	public static final String SIZE		= "SIZE            ".trim();
	public static final String SMART_YN	= "SMART_YN        ".trim();
}
