/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: layout of a fixed-size record
 * (the return type of RecordSchemaMaker.getSchema, which the project never names).
 */
package yoyozo.queue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RecordSchema {

	private final LinkedHashMap<String, int[]> mFields = new LinkedHashMap<String, int[]>(); // name → {offset, length}
	private int mRecordSize = 0;

	/** 뒤에 field 를 붙인다. 이름이 겹치거나 길이가 0 이하면 false */
	boolean addField(String name, int length) {
		if (name == null || length <= 0 || mFields.containsKey(name)) {
			return false;
		}
		mFields.put(name, new int[] { mRecordSize, length });
		mRecordSize += length;
		return true;
	}

	/** {offset, length}, 없는 field 면 null */
	int[] field(String name) {
		return mFields.get(name);
	}

	List<String> fieldNames() {
		return new ArrayList<String>(mFields.keySet());
	}

	/** record 한 개의 byte 수 (schema 가 없으면 0) */
	public int recordSize() {
		return mRecordSize;
	}
}
