/*
 * Holds one MMS recipient: the receiver and sender numbers, which default to empty strings rather
 * than null, and a list of replacement strings.
 */
package priralio.mms.api.element;

import java.util.ArrayList;

// MMS 수신자 한 명 (수신번호, 발신번호, 치환 문자열 최대 10개)
public class MMSRcv {
	String receiver = "";
	String sender = "";
	/**
	 * getReplace returns this same list, so callers can add entries in place, and setReplace swaps
	 * in the caller's list.
	 */
	ArrayList<String> replace = new ArrayList<String>();

	public MMSRcv() {
	}

	public MMSRcv(String receiver, String sender) {
		setReceiver(receiver);
		setSender(sender);
	}

	public String getReceiver() {
		return receiver;
	}
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	public ArrayList<String> getReplace() {
		return replace;
	}
	public void setReplace(ArrayList<String> replace) {
		this.replace = replace;
	}
}
