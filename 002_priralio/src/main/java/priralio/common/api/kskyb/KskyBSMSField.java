/*
 * Holds field-name constants for the SMS packet layout, each built by trimming the whitespace and
 * tabs from its literal, so every value is just the bare name, such as MsgType.
 */
package priralio.common.api.kskyb;

public class KskyBSMSField {
	public static final String MsgType = "MsgType      \t".trim();
	public static final String MsgLeng = "MsgLeng \t\t    ".trim();
	public static final String CID = "CID\t\t        ".trim();
	public static final String PWD = "PWD\t\t        ".trim();
	public static final String OS = "OS\t\t        ".trim();
	public static final String VER = "VER\t\t        ".trim();
	public static final String RTYPE = "RTYPE\t        ".trim();
	public static final String RESULT = "RESULT\t        ".trim();
	public static final String Serial = "Serial\t\t    ".trim();
	public static final String Dstadr = "Dstadr\t\t    ".trim();
	public static final String CallBack = "CallBack\t\t    ".trim();
	public static final String Sndmsg = "Sndmsg\t\t    ".trim();
	public static final String Reserve = "Reserve\t\t    ".trim();
	/**
	 * Result and RESULT are separate constants whose values differ only in letter case.
	 */
	public static final String Result = "Result\t        ".trim();
	public static final String TelInfo = "TelInfo\t        ".trim();
	public static final String RptDate = "RptDate\t        ".trim();
}
