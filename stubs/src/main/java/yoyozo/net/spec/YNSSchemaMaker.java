/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: builds YNSSchema layouts; the maker is reset and reused,
 * getYNSSchema() returns an independent snapshot.
 */
package yoyozo.net.spec;

import java.util.ArrayList;
import java.util.List;

public class YNSSchemaMaker {

	private String mHeaderType = null;
	private int mHeaderLen = 0;
	private final List<String> mTitles = new ArrayList<String>();
	private final List<Integer> mLengths = new ArrayList<Integer>();
	private final List<String> mTypes = new ArrayList<String>();

	public YNSSchemaMaker() {
	}

	public void reset() {
		mHeaderType = null;
		mHeaderLen = 0;
		mTitles.clear();
		mLengths.clear();
		mTypes.clear();
	}

	/** body 앞의 바이트 수 */
	public void headerLen(int len) {
		mHeaderLen = Math.max(0, len);
	}

	public void headerType(String type) {
		mHeaderType = type;
	}

	public void headerType(int type) {
		mHeaderType = String.valueOf(type);
	}

	/** type: "VARCHAR"(0x00 채움), "INT"(big-endian 부호), "UINT"(부호 없음), "BYTE"(그대로). dflt 는 쓰지 않는다 */
	public void add(String title, int len, String type, String dflt) {
		mTitles.add(title);
		mLengths.add(Math.max(0, len));
		mTypes.add(type == null ? "VARCHAR" : type.trim().toUpperCase());
	}

	public YNSSchema getYNSSchema() {
		return new YNSSchema(mHeaderType, mHeaderLen, mTitles, mLengths, mTypes);
	}
}
