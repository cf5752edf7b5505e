/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: second generation of YPacket (LGU+ MMS "LGU2", MMSLGU2Receiver,
 * SimpleSender). Same frame and reading as YPacket (yoyozo.net.packet.YPacketCodec); send() is lower case here.
 */
package yoyozo.net.ypacket;

import java.util.List;
import java.util.Map;

import yoyozo.net.packet.YPacket;
import yoyozo.net.packet.YPacketCodec;

public class YPacket2 extends YPacket {

	public YPacket2(String host, int port) {
		super(host, port);
	}

	/** 보낸 바이트 수, 실패하면 -1 */
	public int send(String type, Map<String, String> data) {
		return YPacketCodec.send(this, type, data, null, null, YPacketCodec.MAX_FRAME);
	}

	/**
	 * 공통 항목 + 목록(예: 수신자 LIST, 한 줄에 map 하나) + 파일과 함께 보낸다 (MMSLGU2Sender 1040).
	 * files 는 YPacket2Define.F_NAME, F_TYPE 와 F_DATA(byte[]) 또는 F_PATH 를 가진 map
	 */
	public int send(String type, Map<String, String> data, List<Map<String, String>> list,
			List<Map<String, Object>> files) {
		return YPacketCodec.send(this, type, data, list, files, YPacketCodec.MAX_FRAME);
	}
}
