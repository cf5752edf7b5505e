/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: keeps the last error message of an object.
 */
package yoyozo.template;

import yoyozo.util.Util;

public class InnerMsg {

	private volatile String mErrMsg = "";

	public String getErrMsg() {
		return mErrMsg;
	}

	public void setErrMsg(String msg) {
		mErrMsg = msg == null ? "" : msg;
	}

	/** "{}" 또는 "%s" 형식 */
	public void setErrMsg(String fmt, Object... args) {
		mErrMsg = Util.format(fmt, args);
	}

	public void setErrMsg(Throwable e) {
		mErrMsg = String.valueOf(e);
	}
}
