/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: schema driven binary protocol (LGU+ SMS, LGUSMSPacket).
 * Packet = header (registerHeader: packet type + body length) + body (registerSchema, one per type).
 * INT big-endian signed, UINT unsigned, VARCHAR EUC-KR 0x00-padded (NetByte), BYTE raw.
 * With a session key the body is AES/CBC/PKCS5Padding (zero IV) and the length field holds the cipher length.
 * mReadBuffer holds the last packet read: header at offset 0, then the body.
 */
package yoyozo.net.spec;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import yoyozo.net.Net;
import yoyozo.util.NetByte;
import yoyozo.util.Util;

public class YNetSpec0329 extends Net {

	private static final int MAX_BODY = 1024 * 1024;

	/** 마지막으로 받은 패킷: header 가 0 부터, 이어서 body */
	protected byte[] mReadBuffer = new byte[8 * 1024];

	private volatile YNSSchema mHeader = null;
	private final Hashtable<String, YNSSchema> mSchemas = new Hashtable<String, YNSSchema>();
	private volatile YNSSchema mReadSchema = null;
	private volatile int mReadBodyLen = 0;

	public YNetSpec0329(String host, int port) {
		super(host, port);
	}

	public YNetSpec0329(Socket socket) {
		super(socket);
	}

	public void registerHeader(YNSSchema header) {
		mHeader = header;
	}

	/** 같은 타입을 다시 등록하면 바뀐다 */
	public void registerSchema(YNSSchema schema) {
		if (schema != null && schema.headerType() != null) {
			mSchemas.put(schema.headerType(), schema);
		}
	}

	public boolean send(int type, Map<String, String> data) {
		return send(type, data, null);
	}

	/** sessionKey 가 있으면 body 를 AES 로 암호화해서 보낸다 */
	public boolean send(int type, Map<String, String> data, byte[] sessionKey) {
		YNSSchema header = mHeader;
		if (header == null) {
			setErrMsg("header schema is not registered.");
			return false;
		}
		YNSSchema schema = mSchemas.get(String.valueOf(type));
		if (schema == null) {
			setErrMsg("unknown packet type=[{}]", type);
			return false;
		}
		byte[] body = new byte[schema.size()];
		for (int i = 0; i < schema.count(); i++) {
			String value = data == null ? null : data.get(schema.title(i));
			encodeField(schema.type(i), value, body, schema.position(i) - schema.headerLen(), schema.length(i));
		}
		if (sessionKey != null) {
			body = crypt(Cipher.ENCRYPT_MODE, sessionKey, body, 0, body.length);
			if (body == null) {
				return false;
			}
		}
		int hs = headerSize(header);
		byte[] packet = new byte[hs + body.length];
		for (int i = 0; i < header.count(); i++) {
			String value = null;
			if (i == header.indexOfHeaderType()) {
				value = String.valueOf(type);
			} else if (i == header.indexOfBodyLen()) {
				value = String.valueOf(body.length);
			}
			encodeField(header.type(i), value, packet, header.position(i), header.length(i));
		}
		System.arraycopy(body, 0, packet, hs, body.length);
		return write(packet, 0, packet.length);
	}

	/**
	 * header 와 body 를 mReadBuffer 로 읽고 패킷 타입을 돌려준다.
	 * -100 timeout (받은 것 없음), -1 socket 오류, -2 잘못된 header, -3 등록되지 않은 타입.
	 */
	public int waitMessage() {
		mReadSchema = null;
		mReadBodyLen = 0;
		YNSSchema header = mHeader;
		if (header == null) {
			setErrMsg("header schema is not registered.");
			return -2;
		}
		int hs = headerSize(header);
		ensureCapacity(hs);
		int n = read(mReadBuffer, 0, hs);
		if (n == -100) {
			return -100;
		}
		if (n < 0) {
			return -1;
		}
		long type = decodeLong(header, header.indexOfHeaderType());
		long len = decodeLong(header, header.indexOfBodyLen());
		if (len < 0 || len > MAX_BODY || type < Integer.MIN_VALUE || type > Integer.MAX_VALUE) {
			setErrMsg("invalid header type=[{}] len=[{}]", type, len);
			return -2;
		}
		YNSSchema schema = mSchemas.get(String.valueOf(type));
		int bodyLen = (int) len;
		int end = hs + Math.max(bodyLen, schema == null ? 0 : schema.size());
		ensureCapacity(end);
		if (bodyLen > 0) {
			n = read(mReadBuffer, hs, bodyLen);
			if (n < 0) {
				setErrMsg("can't read body. type=[{}] len=[{}] err={}", type, bodyLen, getErrMsg());
				return -1;
			}
		}
		// 짧은 body 뒤에 이전 패킷이 남지 않도록
		NetByte.clear(mReadBuffer, hs + bodyLen, end - hs - bodyLen);
		if (schema == null) {
			setErrMsg("unknown packet type=[{}] len=[{}]", type, bodyLen);
			return -3;
		}
		mReadBodyLen = bodyLen;
		mReadSchema = schema;
		return (int) type;
	}

	/** waitMessage 로 받은 body 를 제자리에서 복호화한다. 평문 길이, 실패하면 -1 */
	public int decryptContent(byte[] sessionKey) {
		YNSSchema schema = mReadSchema;
		YNSSchema header = mHeader;
		if (schema == null || header == null) {
			setErrMsg("no packet to decrypt.");
			return -1;
		}
		int hs = headerSize(header);
		int bodyLen = mReadBodyLen;
		byte[] plain = crypt(Cipher.DECRYPT_MODE, sessionKey, mReadBuffer, hs, bodyLen);
		if (plain == null) {
			return -1;
		}
		int end = hs + Math.max(bodyLen, Math.max(plain.length, schema.size()));
		ensureCapacity(end);
		System.arraycopy(plain, 0, mReadBuffer, hs, plain.length);
		NetByte.clear(mReadBuffer, hs + plain.length, end - hs - plain.length);
		mReadBodyLen = plain.length;
		return plain.length;
	}

	/** 받은 패킷의 field. VARCHAR 는 0x00 앞까지, INT/UINT 는 10진수. 없는 field 는 "" */
	public String getString(String title) {
		YNSSchema schema = mReadSchema;
		YNSSchema header = mHeader;
		if (schema == null || header == null) {
			return "";
		}
		int i = schema.index(title);
		if (i >= 0) {
			return decodeField(schema.type(i), mReadBuffer,
					headerSize(header) + schema.position(i) - schema.headerLen(), schema.length(i));
		}
		i = header.index(title);
		if (i >= 0) {
			return decodeField(header.type(i), mReadBuffer, header.position(i), header.length(i));
		}
		return "";
	}

	/** 숫자가 아니거나 없는 field 면 -1 */
	public int getInt(String title) {
		return Util.atoi(getString(title));
	}

	private static int headerSize(YNSSchema header) {
		return header.headerLen() + header.size();
	}

	private void ensureCapacity(int size) {
		if (mReadBuffer == null || mReadBuffer.length < size) {
			mReadBuffer = mReadBuffer == null ? new byte[size] : Arrays.copyOf(mReadBuffer, size);
		}
	}

	private long decodeLong(YNSSchema header, int i) {
		if (i < 0 || i >= header.count()) {
			return -1;
		}
		return Util.atol(decodeField(header.type(i), mReadBuffer, header.position(i), header.length(i)));
	}

	private byte[] crypt(int mode, byte[] key, byte[] b, int off, int len) {
		if (key == null) {
			setErrMsg("session key is null.");
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			return cipher.doFinal(b, off, len);
		} catch (GeneralSecurityException | RuntimeException e) {
			setErrMsg("can't {} body. err={}", mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt", e);
			return null;
		}
	}

	static void encodeField(String type, String value, byte[] b, int off, int len) {
		if ("INT".equals(type) || "UINT".equals(type)) {
			long v = 0;
			if (value != null) {
				try {
					v = Long.parseLong(value.trim());
				} catch (NumberFormatException e) {
					v = 0;
				}
			}
			for (int i = len - 1; i >= 0; i--) {
				b[off + i] = (byte) v;
				v >>= 8;
			}
		} else if ("BYTE".equals(type)) {
			byte[] src = value == null ? new byte[0] : value.getBytes(StandardCharsets.ISO_8859_1);
			int n = Math.min(src.length, len);
			System.arraycopy(src, 0, b, off, n);
			Arrays.fill(b, off + n, off + len, (byte) 0);
		} else {
			NetByte.encodeString(value, b, off, len);
		}
	}

	static String decodeField(String type, byte[] b, int off, int len) {
		if ("INT".equals(type) || "UINT".equals(type)) {
			long v = 0;
			for (int i = 0; i < len; i++) {
				v = (v << 8) | (b[off + i] & 0xFF);
			}
			if ("INT".equals(type) && len > 0 && len < 8) {
				int shift = 64 - 8 * len;
				v = (v << shift) >> shift;
			}
			return Long.toString(v);
		}
		if ("BYTE".equals(type)) {
			return new String(b, off, len, StandardCharsets.ISO_8859_1);
		}
		return NetByte.decodeString(b, off, len);
	}
}
