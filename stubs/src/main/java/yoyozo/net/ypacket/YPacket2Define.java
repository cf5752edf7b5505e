/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: keys of the file-info maps (List<Map<String,Object>>)
 * that YPacket/YPacket2 send and that ContentTypeMaker reads.
 */
package yoyozo.net.ypacket;

public class YPacket2Define {

	/** 파일 이름 (String) - ContentTypeMaker 가 확장자를 본다 */
	public static final String F_NAME = "F_NAME";
	/** 디스크 경로 (String) - 보낼 때 읽는다 */
	public static final String F_PATH = "F_PATH";
	/** MIME type (String) */
	public static final String F_TYPE = "F_TYPE";
	/** 내용 (byte[]) - 메모리의 파일, 받은 파일 */
	public static final String F_DATA = "F_DATA";
	/** 받은 파일의 크기 (Long) */
	public static final String F_SIZE = "F_SIZE";
}
