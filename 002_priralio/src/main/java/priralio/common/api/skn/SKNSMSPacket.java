/*
 * Builds and parses a line-based text protocol on top of the Net connection class. Outgoing
 * messages are staged: setHeadType picks the message type, addData fills mHtWrite, and Send writes
 * "BEGIN <type>", one "key:value" line per field and a closing "END". waitMessage reads lines back
 * until END, keeps the fields in mHtRead and returns the message type, which getString and getInt
 * then query. Helpers such as Auth, BindReq, Ping and SubmitReq wrap these steps for each message
 * type.
 */
package priralio.common.api.skn;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import yoyozo.net.Net;
import yoyozo.util.Util;

public class SKNSMSPacket extends Net {

	// types
	public static final String T_BIND_REQ = "CONNECT";
	public static final String T_BIND_RES = "ACK";

	public static final String T_SUBMIT_REQ = "SEND";
	public static final String T_URL_REQ = "URL";
	public static final String T_SUBMIT_RES = "ACK";
	public static final String T_REPORT_REQ = "REPORT";
	public static final String T_REPORT_RES = "ACK";

	public static final String T_PING = "PING";
	public static final String T_PONG = "PONG";

	/**
	 * These tags are static, so setHeadTag changes the head tag for every instance in the process,
	 * not just this one.
	 */
	static String HEAD_TAG = "BEGIN";
	static String TAIL_TAG = "END";
	static String DEL_TAG = ":";
	static String HEAD_DEL_TAG = " ";
	String LF = "\r\n";

	StringBuffer mWriteBuffer = new StringBuffer();
	StringBuffer mReadBuffer = new StringBuffer();
	String header = "";

	// key,value
	Hashtable<String, String> mHtWrite = new Hashtable<String, String>();
	Hashtable<String, String> mHtRead = new Hashtable<String, String>();

	/**
	 * max_line caps the lines read for one message, and max_length_of_line caps each field value
	 * in characters.
	 */
	int max_line = 100000;
	int max_length_of_line = 2048;

	// error code
	public static final String E_SUCCESS = "100";
	public static final String E_SYS_FAIL = "400";

	public static final String ERROR_TIMEOUT = "400";
	public static final String ERROR_INVALID = "410";

	public static final String ERROR_PREFIX = "ERR";
	public static final String PACKET_ERROR = ERROR_PREFIX + "_PACKET";
	public static final String SOCKET_ERROR = ERROR_PREFIX + "_SOCKET";

	/**
	 * Returned by the wait methods when read reports status -100 (no data), as opposed to
	 * SOCKET_ERROR for other read failures.
	 */
	public static final String NODATA = "ERR_NODATA";

	public SKNSMSPacket() {
		super();
	}

	public SKNSMSPacket(Socket socket) {
		super(socket);
	}

	public SKNSMSPacket(String host_ip, int host_port) {
		super(host_ip, host_port);
		this.setHostIP(host_ip);
		this.setHostPort(host_port);
	}

	public void setHeadTag(String str) {
		HEAD_TAG = str;
	}

	public void setMaxLineToRead(int nn) {
		max_line = nn;
	}

	public void setHeadType(int ttype) {
		setHeadType("" + ttype);
	}

	public void setHeadType(String ttype) {
		header = ttype;
	}

	/**
	 * Keys equal to the head or tail tag are refused: a line such as "END:x" starts with the tail
	 * tag, and waitMessage would treat it as the end of the message.
	 */
	private boolean checkReservedWord(Hashtable<String, String> ht) {
		if (ht.containsKey(HEAD_TAG)) {
			setErrMsg("The tag=[" + HEAD_TAG + "] is not allowed to use!");
			return false;
		}

		if (ht.containsKey(TAIL_TAG)) {
			setErrMsg("The tag=[" + TAIL_TAG + "] is not allowed to use!");
			return false;
		}

		return true;
	}

	public void clearSendData() {
		mHtWrite.clear();
	}

	public boolean addData(String key, int value) {
		return addData(key, "" + value);
	}

	/**
	 * The value is Base64-encoded so its line breaks are not split by Send, and the receiver reads
	 * it back with getStringHavingLF.
	 */
	public boolean addDataHavingLF(String key, String value) {
		return addData(key, yoyozo.util.Base64.encode2String(value));
	}

	/**
	 * A null key or value is skipped, but the method still returns true, so that field produces no
	 * line. An overlong value is refused and not stored.
	 */
	public boolean addData(String key, String value) {
		if (key == null)
			return true;
		if (value == null)
			return true;
		if (value.length() > max_length_of_line) {
			setErrMsg("the length of line is too long. it should be less than " + max_length_of_line);
			return false;
		}

		mHtWrite.put(key, value);
		return true;
	}

	public boolean Send() {
		return Send(this.mHtWrite);
	}

	/**
	 * Fails before writing anything if no head type was set or a key is reserved.
	 */
	public boolean Send(Hashtable<String, String> ht) {
		mWriteBuffer.delete(0, mWriteBuffer.length());

		if (header.length() == 0) {
			setErrMsg("HEAD value is empty! call setHeadType() function before call Send() function.");
			return false;
		}

		if (!this.checkReservedWord(ht)) {
			return false;
		}

		// For example, a header of "SEND" gives the first line "BEGIN SEND\r\n".
		mWriteBuffer.append(HEAD_TAG + HEAD_DEL_TAG + header + LF);

		// loop hashtable
		Enumeration<String> en = ht.keys();
		// Hashtable enumeration does not follow insertion order, so field lines come out in no
		// fixed order, and the receiver matches them by key.
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			String value = ht.get(key);

			if (value.length() > max_length_of_line) {
				setErrMsg("the length of line is too long. it should be less than " + max_length_of_line);
				return false;
			}

			// multiline string
			if (key.equalsIgnoreCase(SKNSMSField.DATA)) {
				// Multi-line DATA is sent as one line per text line. For example, "hi\r\nthere"
				// becomes "DATA:hi" and "DATA:there". String.split drops trailing empty strings,
				// so trailing blank lines are lost.
				value = value.replaceAll("\r\n", "\n");
				value = value.replaceAll("\r", "\n");
				String arrMsg[] = value.split("\n");

				for (int i = 0; i < arrMsg.length; i++)
					mWriteBuffer.append("" + key + DEL_TAG + arrMsg[i] + LF);
			} else {
				mWriteBuffer.append(key + DEL_TAG + value + LF);
			}
		}

		mWriteBuffer.append(TAIL_TAG);

		boolean b_res = write(mWriteBuffer.toString());
		// The header is cleared only once a write was attempted, so every Send needs a fresh
		// setHeadType. An early failure leaves the header set.
		this.header = "";
		return b_res;
	}

	public String getDump(String type) {
		if (type.toLowerCase().equals("read"))
			return mReadBuffer.toString();
		else
			return mWriteBuffer.toString();
	}
	
	public String getStringHavingLF(String name) {
		return yoyozo.util.Base64.decode2String(mHtRead.get(name));
	}

	public String getString(String name) {
		return mHtRead.get(name);
	}

	public int getInt(String name) {
		return Util.atoi(getString(name));
	}

	/**
	 * @return header
	 * 
	 */
	public String waitMessage() {
		// The method returns the message type on success; otherwise it returns NODATA,
		// SOCKET_ERROR or PACKET_ERROR, so callers must compare the result against those values.
		String str = "";
		int cnt = 0;
		boolean bhead = false;
		boolean btail = false;

		String header_type = "Undefined";

		// Clears the previous message so that getString sees only fields from this one.
		mHtRead.clear();
		mReadBuffer.delete(0, mReadBuffer.length());
		while (true) {
			str = read();
			if (str == null) {
				// -100: no data to read
				if (this.getReadStatus() == -100) {
					return NODATA;
				} else {
					return SOCKET_ERROR;
				}
			}

			// Every raw line, including head and tail, is kept for getDump("read") and for error
			// messages.
			mReadBuffer.append(str + LF);

			if (cnt++ > max_line)
				break;
			// The tail is matched by prefix before any parsing, so a bare "END" with no delimiter
			// is accepted.
			if (str.startsWith(TAIL_TAG)) {
				btail = true;
				break;
			}

			// The key ends at the first ':'. If there is none, or it is the first character, the
			// first space is used instead, which is how "BEGIN SEND" splits into key BEGIN and
			// value SEND.
			int idx_tag = str.indexOf(DEL_TAG);
			if (idx_tag <= 0)
				idx_tag = str.indexOf(HEAD_DEL_TAG);

			if (idx_tag <= 0) {
				setErrMsg("invalid line format. line=[" + str + "]");
				return PACKET_ERROR;
			}
			String key = str.substring(0, idx_tag);
			String value = str.substring(idx_tag + 1);
			// The head value is returned, not stored. Repeated DATA lines are joined with "\n",
			// undoing the split done by Send, and any other repeated key keeps its last value.
			if (key.equals(HEAD_TAG)) {
				header_type = value;
			} else if (key.equalsIgnoreCase(SKNSMSField.DATA) && mHtRead.containsKey(key)) {
				mHtRead.put(key, mHtRead.get(key) + "\n" + value);
			} else {
				mHtRead.put(key, value);
			}

			// check head message
			if (!bhead) {
				if (key.equals(HEAD_TAG)) {
					bhead = true;
				} else {
					setErrMsg("HEAD tag is required. but line=[" + str + "]");
					return PACKET_ERROR;
				}
			}
		}

		if (cnt > max_line) {
			setErrMsg("too long lines. body=[" + mReadBuffer + "]");
			return PACKET_ERROR;
		}

		if (!btail) {
			setErrMsg("TAIL tag is required body=[" + mReadBuffer + "]");
			return PACKET_ERROR;
		}

		return header_type;
	}

	/**
	 * The text is written as-is between the head and the tail, without a key, so any line breaks
	 * in it reach the receiver unchanged.
	 */
	public boolean SendPlaneText(String text) {
		mWriteBuffer.delete(0, mWriteBuffer.length());

		if (header.length() == 0) {
			setErrMsg("HEAD value is empty! call setHeadType() function before call Send() function.");
			return false;
		}

		mWriteBuffer.append(HEAD_TAG + HEAD_DEL_TAG + header + LF);
		mWriteBuffer.append(text + LF);
		mWriteBuffer.append(TAIL_TAG);

		boolean b_res = write(mWriteBuffer.toString());
		this.header = "";
		return b_res;

	}

	/**
	 * @return header
	 * 
	 */
	public String waitMessagePlaneText() {
		// Collects the body as raw text in mReadBuffer, readable through getDump("read"). mHtRead
		// is cleared and stays empty.
		String str = "";
		int cnt = 0;
		boolean bhead = false;

		String str_header = "";

		mHtRead.clear();
		mReadBuffer.delete(0, mReadBuffer.length());

		while (true) {
			str = read();
			if (str == null) {
				// -100: no data to read
				if (this.getReadStatus() == -100) {
					return NODATA;
				} else {
					return SOCKET_ERROR;
				}
			}

			// The prefix test also drops body lines that merely begin with the head or tail word,
			// and a body line starting with the tail word ends the message.
			if( str.startsWith(HEAD_TAG) || str.startsWith(TAIL_TAG)) {
				// head and tail lines are not part of the body
			} else {
				mReadBuffer.append(str + LF);
			}

			if (cnt++ > max_line)
				break;

			if (str.startsWith(TAIL_TAG))
				break;

			// body lines after the head are plain text
			if (bhead) {
				continue;
			}

			// Only a space is accepted as the head delimiter here, unlike waitMessage.
			int idx_tag = str.indexOf(HEAD_DEL_TAG);

			if (idx_tag <= 0) {
				setErrMsg("invalid line format. line=[" + str + "]");
				return PACKET_ERROR;
			}

			String key = str.substring(0, idx_tag);
			String value = str.substring(idx_tag + 1);

			// tail
			if (key.equals(TAIL_TAG)) {
				break;
			} else {
				// check head message
				if (!bhead) {
					if (key.equals(HEAD_TAG)) {
						str_header = value;
						bhead = true;
					} else {
						setErrMsg("HEAD tag is required. but line=[" + str + "]");
						return PACKET_ERROR;
					}
				}
			}
		}

		if (cnt > max_line) {
			setErrMsg("too long lines. body=[" + mReadBuffer + "]");
			return PACKET_ERROR;
		}

		// No tail check is needed: the loop exits only on a tail line or the line cap, and the cap
		// is handled just above.
		return str_header;
	}

	/**
	 * Returns the live map, which the next waitMessage clears.
	 */
	public Hashtable<String, String> readHashtabale() {
		return mHtRead;
	}

	/**
	 * Copies the fields so they survive the next waitMessage.
	 */
	public Hashtable<String, String> getNewReadHashtable() {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		Enumeration<String> keys = mHtRead.keys();
		String key = null;
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			ht.put(key, mHtRead.get(key));
		}
		return ht;
	}

	/**
	 * Returns -1 if the socket or bind request fails, -2 if the reply is not ACK, -30 if its CODE
	 * is not "100", and 0 on success.
	 */
	public int Auth(String vUserID, String vUserPwd, String vRptLine, String vVersion) {
		if (!makeSocket(0))
			return -1;

		if (!BindReq(vUserID, vUserPwd, vRptLine, vVersion)) {
			return -1;
		}

		String s_res = waitMessage();
		if (!T_BIND_RES.equals(s_res)) {
			setErrMsg("no bind response. res=[" + s_res + "] err=[" + getErrMsg()+"]");
			return -2;
		}

		if (!E_SUCCESS.equals(getString(SKNSMSField.CODE))) {
			setErrMsg("bind fail. receive code=[" + getString(SKNSMSField.CODE) + "]");
			return -30;
		}

		return 0;
	}

	public boolean BindReq(String vUserID, String vUserPwd, String vRptLine, String vVersion) {
		clearSendData();
		setHeadType(T_BIND_REQ);

		addData(SKNSMSField.ID, vUserID);
		addData(SKNSMSField.PASSWORD, vUserPwd);
		addData(SKNSMSField.REPORTLINE, vRptLine);
		addData(SKNSMSField.VERSION, vVersion);
		
		return Send();
	}

	/**
	 * Uses T_BIND_RES, which has the same "ACK" value as T_SUBMIT_RES and T_REPORT_RES, so all
	 * three replies look alike on the wire.
	 */
	public boolean SubmitRes(String vKey, String vCode, String vData) {
		clearSendData();
		setHeadType(T_BIND_RES);

		addData(SKNSMSField.KEY, vKey);
		addData(SKNSMSField.CODE, vCode);
		addData(SKNSMSField.DATA, vData);
		

		return Send();
	}

	public boolean ReportReq(String vKey, String vCode, String vDate, String vData, String vNet) {
		clearSendData();
		setHeadType(T_REPORT_REQ);

		addData(SKNSMSField.KEY, vKey);
		addData(SKNSMSField.CODE, vCode);
		addData(SKNSMSField.DATE, vDate);
		addData(SKNSMSField.DATA, vData);
		addData(SKNSMSField.NET, vNet);

		return Send();
	}

	public boolean ReportRes(String vKey, String vCode, String vData) {
		clearSendData();
		setHeadType(T_REPORT_RES);

		addData(SKNSMSField.KEY, vKey);
		addData(SKNSMSField.CODE, vCode);
		addData(SKNSMSField.DATA, vData);

		return Send();
	}

	public boolean Ping(String vKey) {
		clearSendData();
		setHeadType(T_PING);

		addData(SKNSMSField.KEY, vKey);

		return Send();
	}
	
	public boolean Pong(String vKey) {
		clearSendData();
		setHeadType(T_PONG);

		addData(SKNSMSField.KEY, vKey);

		return Send();
	}

	/**
	 * Returns 0 if Send succeeds, else -1. addData results are not checked, so a message longer
	 * than max_length_of_line is not stored and the packet goes out without a DATA line.
	 */
	public int SubmitReq(String vRcvrNum, String vMsg, String vCallback, String vKey) {

		clearSendData();
		setHeadType(SKNSMSPacket.T_SUBMIT_REQ);

		addData(SKNSMSField.RECEIVERNUM, vRcvrNum);
		addData(SKNSMSField.DATA, vMsg);
		addData(SKNSMSField.CALLBACK, vCallback);
		addData(SKNSMSField.KEY, vKey);

		if (Send()) {
			return 0;
		} else {
			return -1;
		}
	}
	
	/**
	 * Same as the overload above, but the caller picks the head type, for example T_URL_REQ.
	 */
	public int SubmitReq(String vRcvrNum, String vMsg, String vCallback, String vKey, String vHeaderType) {

		clearSendData();
		setHeadType(vHeaderType);

		addData(SKNSMSField.RECEIVERNUM, vRcvrNum);
		addData(SKNSMSField.DATA, vMsg);
		addData(SKNSMSField.CALLBACK, vCallback);
		addData(SKNSMSField.KEY, vKey);
		

		if (Send()) {
			return 0;
		} else {
			return -1;
		}
	}

}
