/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: the frame shared by YPacket and YPacket2
 * (no peer or spec exists, so this is a plain self-consistent framing).
 *
 * frame = INT4 length of the rest, then
 *         STR type, MAP data,
 *         INT4 r, r x MAP (list of maps, e.g. receivers),
 *         INT4 m, m x (STR name, STR mime, INT4 len, len bytes) (files)
 * MAP = INT4 n, n x (STR key, STR value); INT4 big-endian; STR = INT4 byte length + UTF-8 bytes.
 */
package yoyozo.net.packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import yoyozo.net.Net;
import yoyozo.net.ypacket.YPacket2Define;

public final class YPacketCodec {

	public static final String NODATA = "SSERR_NODATA";
	private static final String SOCKET_ERROR = "SSERR_SOCKET";
	private static final String PACKET_ERROR = "SSERR_PACKET";
	/** 받을 수 있는 가장 큰 frame */
	public static final int MAX_FRAME = 64 * 1024 * 1024;

	private YPacketCodec() {
	}

	/** frame 을 만든다. 파일을 읽지 못하거나 maxLen 을 넘으면 IOException */
	private static byte[] encode(String type, Map<String, String> data, List<Map<String, String>> list,
			List<Map<String, Object>> files, int maxLen) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		DataOutputStream out = new DataOutputStream(bos);
		out.writeInt(0); // 길이 자리
		writeStr(out, type);
		writeMap(out, data);
		out.writeInt(list == null ? 0 : list.size());
		if (list != null) {
			for (Map<String, String> m : list) {
				writeMap(out, m);
			}
		}
		out.writeInt(files == null ? 0 : files.size());
		if (files != null) {
			for (Map<String, Object> f : files) {
				Object name = f.get(YPacket2Define.F_NAME);
				Object mime = f.get(YPacket2Define.F_TYPE);
				byte[] content = content(f);
				writeStr(out, name == null ? null : name.toString());
				writeStr(out, mime == null ? null : mime.toString());
				out.writeInt(content.length);
				out.write(content);
			}
		}
		out.flush();
		if (bos.size() > maxLen) {
			throw new IOException("packet is too large. size=[" + bos.size() + "] max=[" + maxLen + "]");
		}
		byte[] b = bos.toByteArray();
		int rest = b.length - 4;
		b[0] = (byte) (rest >>> 24);
		b[1] = (byte) (rest >>> 16);
		b[2] = (byte) (rest >>> 8);
		b[3] = (byte) rest;
		return b;
	}

	private static byte[] content(Map<String, Object> f) throws IOException {
		Object data = f.get(YPacket2Define.F_DATA);
		if (data instanceof byte[]) {
			return (byte[]) data;
		}
		Object path = f.get(YPacket2Define.F_PATH);
		if (path == null) {
			throw new IOException("no data nor path for file=[" + f.get(YPacket2Define.F_NAME) + "]");
		}
		return Files.readAllBytes(Paths.get(path.toString()));
	}

	/** frame 을 net 에 쓴다. 보낸 바이트 수, 실패하면 -1 (net 의 errMsg) */
	public static int send(Net net, String type, Map<String, String> data, List<Map<String, String>> list,
			List<Map<String, Object>> files, int maxLen) {
		byte[] b;
		try {
			b = encode(type, data, list, files, maxLen);
		} catch (IOException | RuntimeException e) {
			net.setErrMsg("can't make packet type=[{}]. err={}", type, e);
			return -1;
		}
		return net.write(b, 0, b.length) ? b.length : -1;
	}

	/**
	 * frame 하나를 읽어 data/list/files 를 채우고 type 을 돌려준다.
	 * 받은 것 없이 timeout 이면 "SSERR_NODATA", socket 오류 "SSERR_SOCKET", 깨진 frame "SSERR_PACKET".
	 */
	public static String receive(Net net, Map<String, String> data, List<Map<String, String>> list,
			List<Map<String, Object>> files) {
		byte[] len = new byte[4];
		int n = net.read(len, 0, 4);
		if (n == -100) {
			return NODATA;
		}
		if (n < 0) {
			return SOCKET_ERROR;
		}
		int rest = ((len[0] & 0xFF) << 24) | ((len[1] & 0xFF) << 16) | ((len[2] & 0xFF) << 8) | (len[3] & 0xFF);
		if (rest < 4 || rest > MAX_FRAME) {
			net.setErrMsg("invalid packet length=[{}]", rest);
			return PACKET_ERROR;
		}
		byte[] b = new byte[rest];
		n = net.read(b, 0, rest);
		if (n < 0) {
			net.setErrMsg("can't read packet body. len=[{}] err={}", rest, net.getErrMsg());
			return SOCKET_ERROR;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			String type = readStr(in);
			readMap(in, data);
			int rows = in.readInt();
			if (rows < 0 || rows > rest) {
				throw new IOException("invalid list count=" + rows);
			}
			for (int i = 0; i < rows; i++) {
				Map<String, String> m = new LinkedHashMap<String, String>();
				readMap(in, m);
				list.add(m);
			}
			int cnt = in.readInt();
			if (cnt < 0 || cnt > rest) {
				throw new IOException("invalid file count=" + cnt);
			}
			for (int i = 0; i < cnt; i++) {
				Map<String, Object> f = new HashMap<String, Object>();
				f.put(YPacket2Define.F_NAME, readStr(in));
				f.put(YPacket2Define.F_TYPE, readStr(in));
				byte[] content = readBytes(in);
				f.put(YPacket2Define.F_DATA, content);
				f.put(YPacket2Define.F_SIZE, Long.valueOf(content.length));
				files.add(f);
			}
			if (in.available() != 0) {
				throw new IOException("trailing bytes=" + in.available());
			}
			return type;
		} catch (IOException | RuntimeException e) {
			net.setErrMsg("invalid packet. err={}", e);
			return PACKET_ERROR;
		}
	}

	private static void writeMap(DataOutputStream out, Map<String, String> m) throws IOException {
		out.writeInt(m == null ? 0 : m.size());
		if (m != null) {
			for (Map.Entry<String, String> e : m.entrySet()) {
				writeStr(out, e.getKey());
				writeStr(out, e.getValue());
			}
		}
	}

	private static void readMap(DataInputStream in, Map<String, String> m) throws IOException {
		int n = in.readInt();
		if (n < 0 || n > in.available()) {
			throw new IOException("invalid pair count=" + n);
		}
		for (int i = 0; i < n; i++) {
			m.put(readStr(in), readStr(in));
		}
	}

	private static void writeStr(DataOutputStream out, String s) throws IOException {
		byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	private static String readStr(DataInputStream in) throws IOException {
		return new String(readBytes(in), StandardCharsets.UTF_8);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0 || n > in.available()) {
			throw new IOException("invalid length=" + n);
		}
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}
}
