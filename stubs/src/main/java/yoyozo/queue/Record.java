/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: one fixed-size record laid out by a RecordSchema.
 * Each field is the UTF-8 text of the value, padded with 0x00 (cut at a character boundary when too long).
 * bytes() is the internal buffer itself: FileQue.push(record.bytes()) / FileQue.pop(record.bytes()).
 */
package yoyozo.queue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import yoyozo.util.Util;

public class Record {

	private final RecordSchema mSchema;
	private final byte[] mBuf;

	public Record(RecordSchema schema) {
		mSchema = schema == null ? new RecordSchema() : schema;
		mBuf = new byte[mSchema.recordSize()];
	}

	/**
	 * map 의 값을 schema 의 field 에 쓴다 (버퍼는 먼저 0 으로 지운다, schema 에 없는 key 는 버린다).
	 * 0, 잘린 값이 있으면 -1 (잘린 채로 쓴다).
	 */
	public int encode(Map<String, String> map) {
		Arrays.fill(mBuf, (byte) 0);
		if (map == null) {
			return 0;
		}
		int res = 0;
		for (String name : mSchema.fieldNames()) {
			Object value = map.get(name);
			if (value == null) {
				continue;
			}
			int[] f = mSchema.field(name);
			byte[] b = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
			int n = b.length;
			if (n > f[1]) {
				n = f[1];
				while (n > 0 && (b[n] & 0xC0) == 0x80) {
					n--; // UTF-8 문자 중간에서 자르지 않는다
				}
				res = -1;
			}
			System.arraycopy(b, 0, mBuf, f[0], n);
		}
		return res;
	}

	/** encode 의 반대: schema 의 field 중 값이 있는 것을 map 으로 (FileQue.pop(record.bytes()) 뒤에) */
	public HashMap<String, String> decode() {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String name : mSchema.fieldNames()) {
			String text = getText(name);
			if (text.length() > 0) {
				map.put(name, text);
			}
		}
		return map;
	}

	/** 내부 버퍼 그 자체 (길이 recordSize) */
	public byte[] bytes() {
		return mBuf;
	}

	/** field 의 숫자 값, 없는 field 거나 숫자가 아니면 -1 */
	public int getInt(String field) {
		return Util.atoi(getText(field));
	}

	public int recordSize() {
		return mBuf.length;
	}

	private String getText(String field) {
		int[] f = mSchema.field(field);
		if (f == null) {
			return null;
		}
		int n = 0;
		while (n < f[1] && mBuf[f[0] + n] != 0) {
			n++;
		}
		return new String(mBuf, f[0], n, StandardCharsets.UTF_8);
	}
}
