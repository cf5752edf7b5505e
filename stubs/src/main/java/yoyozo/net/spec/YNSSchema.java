/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: layout of one fixed-width packet (made by YNSSchemaMaker).
 * position(i) is absolute in the packet buffer (headerLen + the fields before); size() is the body only.
 */
package yoyozo.net.spec;

import java.util.ArrayList;
import java.util.List;

public class YNSSchema {

	private final String mHeaderType;
	private final int mHeaderLen;
	private final List<String> mTitles;
	private final List<Integer> mLengths;
	private final List<String> mTypes;
	private final int[] mPositions;
	private final int mSize;
	private int mIndexOfHeaderType = 0;
	private int mIndexOfBodyLen = 1;

	YNSSchema(String headerType, int headerLen, List<String> titles, List<Integer> lengths, List<String> types) {
		mHeaderType = headerType;
		mHeaderLen = headerLen;
		mTitles = new ArrayList<String>(titles);
		mLengths = new ArrayList<Integer>(lengths);
		mTypes = new ArrayList<String>(types);
		mPositions = new int[mTitles.size()];
		int pos = headerLen;
		for (int i = 0; i < mPositions.length; i++) {
			mPositions[i] = pos;
			pos += mLengths.get(i);
		}
		mSize = pos - headerLen;
	}

	/** 패킷 타입 키 (headerType(int) 은 10진 문자열) */
	public String headerType() {
		return mHeaderType;
	}

	int headerLen() {
		return mHeaderLen;
	}

	/** body 길이 = field 길이의 합 (header 제외) */
	public int size() {
		return mSize;
	}

	public int count() {
		return mTitles.size();
	}

	public String title(int i) {
		return mTitles.get(i);
	}

	/** 처음 나오는 title 의 위치, 없으면 -1 */
	public int index(String title) {
		return mTitles.indexOf(title);
	}

	/** 패킷 버퍼 안의 절대 위치 */
	public int position(int i) {
		return mPositions[i];
	}

	public int length(int i) {
		return mLengths.get(i);
	}

	/** 없는 title 이면 -1 */
	public int length(String title) {
		int i = index(title);
		return i < 0 ? -1 : mLengths.get(i);
	}

	/** "VARCHAR", "INT", "UINT", "BYTE" */
	String type(int i) {
		return mTypes.get(i);
	}

	/** header schema 에서 패킷 타입이 든 field */
	public void setIndexOfHeaderType(int i) {
		mIndexOfHeaderType = i;
	}

	/** header schema 에서 body 길이가 든 field */
	public void setIndexOfBodyLen(int i) {
		mIndexOfBodyLen = i;
	}

	int indexOfHeaderType() {
		return mIndexOfHeaderType;
	}

	int indexOfBodyLen() {
		return mIndexOfBodyLen;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("YNSSchema type=[").append(mHeaderType).append("] headerLen=[").append(mHeaderLen)
				.append("] size=[").append(mSize).append("]");
		for (int i = 0; i < mTitles.size(); i++) {
			sb.append(System.lineSeparator()).append("  ").append(i).append(' ').append(mTitles.get(i))
					.append(' ').append(mTypes.get(i)).append('(').append(mLengths.get(i)).append(") pos=")
					.append(mPositions[i]);
		}
		return sb.toString();
	}
}
