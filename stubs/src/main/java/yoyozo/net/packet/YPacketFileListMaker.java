/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: list of the parts (files, in-memory text) sent with YPacket.Send.
 * One map per part, keyed by YPacket2Define.F_*.
 */
package yoyozo.net.packet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yoyozo.net.ypacket.YPacket2Define;

public class YPacketFileListMaker {

	private final List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();

	public YPacketFileListMaker() {
	}

	/** 디스크의 파일. 내용은 보낼 때 읽는다 */
	public void addFile(String path, String name, String mimeType) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(YPacket2Define.F_PATH, path);
		m.put(YPacket2Define.F_NAME, name);
		m.put(YPacket2Define.F_TYPE, mimeType);
		mList.add(m);
	}

	/** 메모리의 텍스트 (예: "msg.txt"), UTF-8 */
	public void addText(String text, String name, String mimeType) {
		byte[] data = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(YPacket2Define.F_NAME, name);
		m.put(YPacket2Define.F_TYPE, mimeType);
		m.put(YPacket2Define.F_DATA, data);
		mList.add(m);
	}

	public List<Map<String, Object>> getFileInfoList() {
		return mList;
	}
}
