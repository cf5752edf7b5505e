/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: key/value packet of the LGU+ "JS" server (js/* modules, SimpleSender).
 * Frame: see YPacketCodec. waitMessage() returns the packet type, "SSERR_NODATA" on timeout.
 */
package yoyozo.net.packet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import yoyozo.net.Net;
import yoyozo.util.Util;

public class YPacket extends Net {

	/** 보낼 수 있는 가장 큰 패킷 (setWriteBufferSize 로 바꾼다) */
	private volatile int mWriteBufferSize = 64 * 1024;
	private volatile Map<String, String> mReadData = new LinkedHashMap<String, String>();

	public YPacket(String host, int port) {
		super(host, port);
	}

	/** 한 패킷의 최대 크기 (첨부가 있는 MMS 는 1MB) */
	public void setWriteBufferSize(int size) {
		mWriteBufferSize = Math.max(0, size);
	}

	/** 보낸 바이트 수, 실패하면 -1 */
	public int Send(String type, Map<String, String> data) {
		return YPacketCodec.send(this, type, data, null, null, mWriteBufferSize);
	}

	public int Send(String type, Map<String, String> data, YPacketFileListMaker files) {
		return YPacketCodec.send(this, type, data, null, files == null ? null : files.getFileInfoList(),
				mWriteBufferSize);
	}

	/** 받은 패킷 타입. "SSERR_NODATA" timeout, "SSERR_SOCKET" socket 오류, "SSERR_PACKET" 잘못된 패킷 */
	public String waitMessage() {
		Map<String, String> data = new LinkedHashMap<String, String>();
		String type = YPacketCodec.receive(this, data, new ArrayList<Map<String, String>>(),
				new ArrayList<Map<String, Object>>());
		mReadData = data;
		return type;
	}

	/** 받은 값, 없으면 "" */
	public String getString(String key) {
		String v = mReadData.get(key);
		return v == null ? "" : v;
	}

	/** 숫자가 아니거나 없으면 -1 */
	public int getInt(String key) {
		return Util.atoi(getString(key));
	}
}
