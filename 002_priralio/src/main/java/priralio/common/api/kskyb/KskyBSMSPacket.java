/*
 * Frames and parses a fixed-length SMS relay protocol over a socket connection inherited from Net.
 * Each packet is a 6-byte header (a 2-byte type, then a 4-digit zero-padded body length) followed
 * by a body whose fields sit at fixed offsets with the widths given by the LEN_ constants.
 * waitMessage reads one packet into mReadBuffer and returns its type, and the getters slice fields
 * out of that same buffer, so they describe only the most recent packet. Each send method clears
 * mWriteBuffer, writes the header and fields at running offsets, optionally logs, and writes the
 * header plus the body length.
 */
package priralio.common.api.kskyb;

import java.net.Socket;

import priralio.common.log.AgentLog;
import priralio.common.util.AppVersion;

import yoyozo.net.Net;
import yoyozo.util.NetByte;

// ------------------------------------------------------
// 패킷관련 필드 List
// 
// ------------------------------------------------------

public class KskyBSMSPacket extends Net {

	// ---------------------------------------------------
	//
	// 전송종별
	// ---------------------------------------------------
	public static final String TIMEOUT = "TIMEOUT";
	/**
	 * These are the type codes as they appear, trimmed, in the 2-byte type field; waitMessage
	 * returns them and the send methods write them.
	 */
	public static final String T_BIND_REQ = "1"; // 접속요청
	public static final String T_BIND_RES = "2"; // 접속응답
	public static final String T_SUBMIT_REQ = "3"; // 메시지 전송요청
	public static final String T_SUBMIT_RES = "4"; // 메시지 전송요청 응답
	public static final String T_REPORT_REQ = "5"; // Report 수신
	public static final String T_REPORT_RES = "6"; // Report 수신 응답
	public static final String T_PING = "7"; // Link check
	public static final String T_PONG = "8"; // Link check 응답

	// Interface Result Code
	// 접속 응답
	public static final String E_BIND_OK = "00";
	public static final String E_BIND_PROTOCOL_FAIL = "99";
	public static final String E_BIND_FORMAT_ERR = "96";
	public static final String E_BIND_AUTH_FAIL = "97";
	public static final String E_BIND_SYS_FAIL = "33";
	// 메시지 전송요청 응답
	public static final String E_SUBMIT_OK = "55";
	public static final String E_SUBMIT_STATE_FAIL = "56";
	public static final String E_SUBMIT_SYS_FAIL = "58";
	public static final String E_SUBMIT_ETC_FAIL = "59";
	public static final String E_SUBMIT_FORMAT_ERR = "77";
	// Report Result Code
	public static final String E_REPORT_OK = "00";
	public static final String E_REPORT_SPAM_REJECT = "03";
	public static final String E_REPORT_SPAM_FAIL = "04";
	public static final String E_REPORT_NO_SPAM = "05";
	public static final String E_REPORT_DUP = "07";
	public static final String E_REPORT_CALLBACK = "08";
	public static final String E_REPORT_SYS_FAIL = "09";
	public static final String E_REPORT_PHONE_STOP = "11";
	public static final String E_REPORT_PHONE_ERR = "12";
	public static final String E_REPORT_SMTS_ERR = "13";
	public static final String E_REPORT_FORMAT_ERR = "14";
	public static final String E_REPORT_NO_SMS = "15";
	public static final String E_REPORT_PHONE_ERR2 = "16";
	public static final String E_REPORT_USER_DEL = "17";
	public static final String E_REPORT_QUE_FULL = "18";
	public static final String E_REPORT_NW_ERR = "19";
	public static final String E_REPORT_TIMEOUT = "31";
	public static final String E_REPORT_TTLOUT = "32";
	public static final String E_REPORT_EXPIRED_S = "33";
	public static final String E_REPORT_DST_ERR = "34";
	public static final String E_REPORT_PHONE_OFF = "35";
	public static final String E_REPORT_POSTPON = "36";
	public static final String E_REPORT_MSG_FULL = "37";
	public static final String E_REPORT_RETRY = "38";
	public static final String E_REPORT_PHONE_BUSY = "39";
	public static final String E_REPORT_WAIT_RPT = "55";

	public static final char PADDING = 0x00;
	public static final String PACKET_VERSION = "1.1.1";
	public static final String OS = AppVersion.os();
	public static final String RTYPE_SENDER = "S";
	public static final String RTYPE_RECEIVER = "R";

	// Header 공통부 필드 길이
	public static final int LEN_MSGTYPE = 2;
	public static final int LEN_MSGLEN = 4;
	/**
	 * LEN_HEADER is LEN_MSGTYPE + LEN_MSGLEN (2 + 4), and every body starts at this offset in both
	 * buffers.
	 */
	public static final int LEN_HEADER = 6;

	// -----------------------------------------------------
	// 접속요청 필드 길이
	// -----------------------------------------------------
	public static final int LEN_CID = 10;
	public static final int LEN_PWD = 10;
	public static final int LEN_OS = 10;
	public static final int LEN_VER = 10;
	public static final int LEN_RTYPE = 1;
	/**
	 * The bind body is CID 10 + PWD 10 + OS 10 + VER 10 + RTYPE 1 = 41 bytes, and getRtype relies
	 * on RTYPE sitting at body offset 40.
	 */
	public static final int LEN_BIND = 41;

	// -----------------------------------------------------
	// 접속응답 필드 길이
	// -----------------------------------------------------
	public static final int LEN_RESULT = 2;
	public static final int LEN_BIND_ACK = 2;

	// -----------------------------------------------------
	// 메시지 전송요청 필드 길이
	// -----------------------------------------------------
	public static final int LEN_SERIAL = 16;
	public static final int LEN_DSTADR = 16;
	public static final int LEN_CALLBACK = 16;
	public static final int LEN_MSGTYPE_SUBMIT = 4;
	public static final int LEN_SENDMSG = 86;
	public static final int LEN_RESERVE = 86;
	/**
	 * The submit body is serial 16 + destination 16 + callback 16 + type 4 + message 86 + reserve
	 * 86 = 224 bytes.
	 */
	public static final int LEN_SUBMIT = 224;

	// -----------------------------------------------------
	// 메시지 전송요청 응답 필드 길이
	// -----------------------------------------------------
	public static final int LEN_SUBMIT_ACK = 18; // 일련번호 + 결과코드

	// -----------------------------------------------------
	// Report 수신 응답 필드 길이
	// -----------------------------------------------------
	public static final int LEN_TELINFO = 8;
	public static final int LEN_RPTDATE = 16;
	/**
	 * The report body is serial 16 + telco 8 + date 16 + result 2 = 42 bytes.
	 */
	public static final int LEN_REPORT = 42;
	public static final int LEN_REPORT_ACK = 18; // 일련번호 + 결과코드

	// -----------------------------------------------------
	// Ping Request 길이
	// -----------------------------------------------------
	public static final int LEN_PING = 18;

	// Socket 으로 부터 읽은 MSG_TYPE 을 저장한다.
	public String mMsgType = "";
	/**
	 * Both 512-byte buffers are reused for every packet: each read overwrites the previous packet
	 * and every send method builds into mWriteBuffer, so field getters must run before the next
	 * waitMessage.
	 */
	public byte mReadBuffer[] = new byte[512];
	public byte mWriteBuffer[] = new byte[512];
	
	/**
	 * Only the five-argument constructor fills these; sendBindReq takes its id and password as
	 * parameters rather than reading them.
	 */
	public String id;
	public String pwd;

	/**
	 * Sets the socket timeout to 1000 through Net and replaces the default logger with the one
	 * passed in.
	 */
	public KskyBSMSPacket(AgentLog mLogModule) {
		mLogSys = mLogModule;
		setSoTimeOut(1000);
		
	}

	public KskyBSMSPacket() {
	}

	public KskyBSMSPacket(Socket socket) {
		super(socket);
	}

	public KskyBSMSPacket(String host_ip, int host_port) {
		super(host_ip, host_port);
		setHostIP(host_ip);
		setHostPort(host_port);
	}

	/**
	 * Field initializers run before any constructor body, so the constructors that take a log
	 * overwrite this default, while the others keep a fresh AgentLog.
	 */
	public AgentLog mLogSys = new AgentLog();

	public KskyBSMSPacket(String host_ip, int host_port, String id,
			String passwd, AgentLog log) {
		super(host_ip, host_port);
		this.id = id;
		this.pwd = passwd;
		mLogSys = log;
		setSoTimeOut(1000);
	}
	
	// MSG Header 부 설정
	public void setHeader(byte[] buffer, String msg_type, int len) {
		// The length written is the body length only: len 224 becomes "0224" through fillPosition,
		// and waitMessage later reads exactly that many bytes after the header.
		setString2ByteStream(buffer, 0, msg_type, LEN_MSGTYPE);
		setString2ByteStream(
				buffer,
				LEN_MSGTYPE,
				KskyBSMSPacket.fillPosition(String.valueOf(len), LEN_MSGLEN,
						"0", "L"), LEN_MSGLEN);
	}

	// Socket 으로 부터 패킷을 읽어 MSG_TYPE 을 반환한다.
	public String waitMessage() {
		int body_len = 0;
		NetByte.clear(mReadBuffer);
		// Only the 6-byte header is read first; a return of -100 maps to TIMEOUT and leaves the
		// socket open so the caller can keep waiting, and any other negative value maps to
		// SOCKET_ERROR.
		int n_res = read(mReadBuffer, 0, LEN_HEADER);
		if (n_res == -100) {
			// socket timeout은 close()처리하지 않음.
			return KskyBSMSPacket.TIMEOUT;
		} else if (n_res < 0) {
			// socket error인 경우(timeout은 아님)
			// socket IOException, Connection Reset
			return "SOCKET_ERROR";
		}

		// The trimmed length field must be all digits, or Integer.parseInt throws
		// NumberFormatException out of this method.
		body_len = Integer.parseInt(getStringFromByteStream(mReadBuffer,
				LEN_MSGTYPE, LEN_MSGLEN));

		// Negative lengths and lengths larger than the whole read buffer give PACKET_ERROR, with
		// the reason stored in the error message.
		if (body_len < 0 || body_len > mReadBuffer.length) {
			setErrMsg("body len=[" + body_len + "] is invalid");
			// 수신된 length정보가 지정된 범위를 벗어나면 PACKET_ERROR반환
			return "PACKET_ERROR";
		}

		// A zero-length body skips the second read; otherwise the body lands right after the
		// header at offset 6. A timeout here gives PACKET_ERROR rather than TIMEOUT, because the
		// header has already been consumed and the packet is incomplete.
		if (body_len > 0) {
			n_res = read(mReadBuffer, LEN_HEADER, body_len);
			
			if (n_res == -100) {
				// socket timeout은 close()처리하지 않음.
				setErrMsg("can't receive data more. body length=[" + body_len
						+ "]" + ",  " + getErrMsg());
				return "PACKET_ERROR";
			} else if (n_res < 0) {
				// socket error인 경우(timeout은 아님)
				// socket IOException, Connection Reset
				System.out.println("body");
				return "SOCKET_ERROR";
			}
		}

		// The raw buffer is logged only when the logger's options have any of the bits in 0x18
		// set.
		if (mLogSys != null
				&& (mLogSys.getOptions() & 0x18) > 0) {
			mLogSys.debug("READ=[%s]", new String(mReadBuffer));
		}
		String msgtype = getStringFromByteStream(mReadBuffer, 0,
				KskyBSMSPacket.LEN_MSGTYPE);

		// Only types 1 to 8 update mMsgType; any other value leaves it unchanged, so the method
		// returns the type of the previous packet, or the empty string if none has arrived yet.
		if (msgtype.equalsIgnoreCase("1")) {
			mMsgType = "1";
		} else if (msgtype.equalsIgnoreCase("2")) {
			mMsgType = "2";
		} else if (msgtype.equalsIgnoreCase("3")) {
			mMsgType = "3";
		} else if (msgtype.equalsIgnoreCase("4")) {
			mMsgType = "4";
		} else if (msgtype.equalsIgnoreCase("5")) {
			mMsgType = "5";
		} else if (msgtype.equalsIgnoreCase("6")) {
			mMsgType = "6";
		} else if (msgtype.equalsIgnoreCase("7")) {
			mMsgType = "7";
		} else if (msgtype.equalsIgnoreCase("8")) {
			mMsgType = "8";
		}

		return mMsgType;
	}

	/**
	 * Each field is written at buf_pos, which then advances by that field's fixed width, so the
	 * order here must match the LEN_BIND layout and the getter offsets; the final write sends 6 +
	 * 41 = 47 bytes.
	 */
	public boolean sendBindReq(String id, String pwd, String type) {
		byte[] buffer = mWriteBuffer;
		NetByte.clear(buffer);

		int buf_pos = 0;

		// Header 설정(MsgType, Length)
		setHeader(buffer, KskyBSMSPacket.T_BIND_REQ, LEN_BIND);

		buf_pos += KskyBSMSPacket.LEN_HEADER;

		// CID
		setString2ByteStream(buffer, buf_pos, id, KskyBSMSPacket.LEN_CID);
		buf_pos += KskyBSMSPacket.LEN_CID;
		// PWD
		setString2ByteStream(buffer, buf_pos, pwd, KskyBSMSPacket.LEN_PWD);
		buf_pos += KskyBSMSPacket.LEN_PWD;
		// OS
		setString2ByteStream(buffer, buf_pos, KskyBSMSPacket.OS,
				KskyBSMSPacket.LEN_OS);
		buf_pos += KskyBSMSPacket.LEN_OS;
		// VER
		setString2ByteStream(buffer, buf_pos, KskyBSMSPacket.PACKET_VERSION,
				KskyBSMSPacket.LEN_VER);
		buf_pos += KskyBSMSPacket.LEN_VER;
		// RTYPE
		setString2ByteStream(buffer, buf_pos, type, KskyBSMSPacket.LEN_RTYPE);
		buf_pos += KskyBSMSPacket.LEN_RTYPE;

		if (mLogSys != null
				&& (mLogSys.getOptions() & 0x18) > 0) {
			mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
		}

		return write(mWriteBuffer, 0, LEN_HEADER + LEN_BIND);
	}

	/**
	 * The answer is always E_BIND_OK, and its body is just the 2-byte result, so 8 bytes go out.
	 */
	public boolean sendBindRes() {
		byte[] buffer = mWriteBuffer;
		NetByte.clear(buffer);

		int buf_pos = 0;

		// Header 설정(MsgType, Length)
		setHeader(buffer, KskyBSMSPacket.T_BIND_RES, LEN_RESULT);
		buf_pos += KskyBSMSPacket.LEN_HEADER;

		// Result
		setString2ByteStream(buffer, buf_pos, E_BIND_OK,
				KskyBSMSPacket.LEN_RESULT);
		buf_pos += KskyBSMSPacket.LEN_RESULT;

		if (mLogSys != null
				&& (mLogSys.getOptions() & 0x18) > 0) {
			mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
		}

		return write(mWriteBuffer, 0, LEN_HEADER + LEN_RESULT);
	}

	/**
	 * Sends 6 + 224 = 230 bytes; message and reserve each get an 86-byte slot, passed as the
	 * maximum length to NetByte.encodeString.
	 */
	public boolean sendSubmitReq(String serial_num, String destaddr,
			String callback, String msgtype, String message, String reserve) {
		byte[] buffer = mWriteBuffer;
		NetByte.clear(buffer);

		int buf_pos = 0;

		// Header 설정(MsgType, Length)
		setHeader(buffer, KskyBSMSPacket.T_SUBMIT_REQ, LEN_SUBMIT);
		buf_pos += KskyBSMSPacket.LEN_HEADER;

		// Serial Number
		setString2ByteStream(buffer, buf_pos, serial_num, LEN_SERIAL);
		buf_pos += KskyBSMSPacket.LEN_SERIAL;

		// DST Address
		setString2ByteStream(buffer, buf_pos, destaddr, LEN_DSTADR);
		buf_pos += KskyBSMSPacket.LEN_DSTADR;

		// CallBack Number
		setString2ByteStream(buffer, buf_pos, callback, LEN_CALLBACK);
		buf_pos += KskyBSMSPacket.LEN_CALLBACK;

		// Message Type
		setString2ByteStream(buffer, buf_pos, msgtype, LEN_MSGTYPE_SUBMIT);
		buf_pos += KskyBSMSPacket.LEN_MSGTYPE_SUBMIT;

		// Message Body
		setString2ByteStream(buffer, buf_pos, message, LEN_SENDMSG);
		buf_pos += KskyBSMSPacket.LEN_SENDMSG;

		// Reserve Body
		setString2ByteStream(buffer, buf_pos, reserve, LEN_RESERVE);
		buf_pos += KskyBSMSPacket.LEN_RESERVE;

		if (mLogSys != null
				&& (mLogSys.getOptions() & 0x18) > 0) {
			mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
		}

		return write(mWriteBuffer, 0, LEN_HEADER + LEN_SUBMIT);
	}

	/**
	 * Carries the request's serial back with the result code; getResultCode on the receiving side
	 * reads the result right after the 16-byte serial.
	 */
	public boolean sendSubmitRes(String serial_num, String ack_rslt) {
		byte[] buffer = mWriteBuffer;
		NetByte.clear(buffer);

		int buf_pos = 0;

		// Header 설정(MsgType, Length)
		setHeader(buffer, KskyBSMSPacket.T_SUBMIT_RES, LEN_SUBMIT_ACK);
		buf_pos += KskyBSMSPacket.LEN_HEADER;

		// Serial Number
		setString2ByteStream(buffer, buf_pos, serial_num, LEN_SERIAL);
		buf_pos += KskyBSMSPacket.LEN_SERIAL;

		// Result
		setString2ByteStream(buffer, buf_pos, ack_rslt, LEN_RESULT);
		buf_pos += KskyBSMSPacket.LEN_RESULT;

		if (mLogSys != null
				&& (mLogSys.getOptions() & 0x18) > 0) {
			mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
		}

		return write(mWriteBuffer, 0, LEN_HEADER + LEN_SUBMIT_ACK);
	}

	/**
	 * Uses the same 18-byte serial-plus-result layout as the submit ack, under type 6.
	 */
	public boolean sendRptRes(String serial_num, String result) {
		byte[] buffer = mWriteBuffer;
		NetByte.clear(buffer);

		int buf_pos = 0;

		// Header 설정(MsgType, Length)
		setHeader(buffer, KskyBSMSPacket.T_REPORT_RES, LEN_REPORT_ACK);
		buf_pos += KskyBSMSPacket.LEN_HEADER;

		// Serial Number
		setString2ByteStream(buffer, buf_pos, serial_num, LEN_SERIAL);
		buf_pos += KskyBSMSPacket.LEN_SERIAL;

		// Result
		setString2ByteStream(buffer, buf_pos, result, LEN_RESULT);
		buf_pos += KskyBSMSPacket.LEN_RESULT;

		if (mLogSys != null
				&& (mLogSys.getOptions() & 0x18) > 0) {
			mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
		}

		return write(mWriteBuffer, 0, LEN_HEADER + LEN_REPORT_ACK);
	}

	/**
	 * The field order of serial, telco, date and result matches the offsets used by
	 * getReportTelInfo, getReportRptDate and getReportResultCode.
	 */
	public boolean sendRptReq(String serial_num, String telco, String date,
			String rslt) {
		byte[] buffer = mWriteBuffer;
		NetByte.clear(buffer);

		int buf_pos = 0;

		// Header 설정(MsgType, Length)
		setHeader(buffer, KskyBSMSPacket.T_REPORT_REQ, LEN_REPORT);
		buf_pos += KskyBSMSPacket.LEN_HEADER;

		// Serial Number
		setString2ByteStream(buffer, buf_pos, serial_num, LEN_SERIAL);
		buf_pos += KskyBSMSPacket.LEN_SERIAL;

		// Telco Info
		setString2ByteStream(buffer, buf_pos, telco, LEN_TELINFO);
		buf_pos += KskyBSMSPacket.LEN_TELINFO;

		// Report Date
		setString2ByteStream(buffer, buf_pos, date, LEN_RPTDATE);
		buf_pos += KskyBSMSPacket.LEN_RPTDATE;

		// Result
		setString2ByteStream(buffer, buf_pos, rslt, LEN_RESULT);
		buf_pos += KskyBSMSPacket.LEN_RESULT;

		return write(mWriteBuffer, 0, LEN_HEADER + LEN_REPORT);
	}

	/**
	 * The serial slot carries the literal text "0x00" and the result slot carries "00"; the four
	 * link-check builders differ only in the type they put in the header.
	 */
	public boolean sendLinkCheckReqSender() {
		byte[] buffer = mWriteBuffer;
		NetByte.clear(buffer);

		int buf_pos = 0;

		// Header 설정(MsgType, Length)
		setHeader(buffer, KskyBSMSPacket.T_PING, LEN_PING);

		buf_pos += KskyBSMSPacket.LEN_HEADER;
		// Serial Number
		setString2ByteStream(buffer, buf_pos, "0x00", LEN_SERIAL);
		buf_pos += KskyBSMSPacket.LEN_SERIAL;

		// Result
		setString2ByteStream(buffer, buf_pos, "00", LEN_RESULT);
		buf_pos += KskyBSMSPacket.LEN_RESULT;

		if (mLogSys != null
				&& (mLogSys.getOptions() & 0x18) > 0) {
			mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
		}

		return write(mWriteBuffer, 0, LEN_HEADER + LEN_PING);

	}

	public boolean sendLinkCheckResSender() {
		byte[] buffer = mWriteBuffer;
		NetByte.clear(buffer);

		int buf_pos = 0;

		// Header 설정(MsgType, Length)
		setHeader(buffer, KskyBSMSPacket.T_PONG, LEN_PING);

		buf_pos += KskyBSMSPacket.LEN_HEADER;
		// Serial Number
		setString2ByteStream(buffer, buf_pos, "0x00", LEN_SERIAL);
		buf_pos += KskyBSMSPacket.LEN_SERIAL;

		// Result
		setString2ByteStream(buffer, buf_pos, "00", LEN_RESULT);
		buf_pos += KskyBSMSPacket.LEN_RESULT;

		if (mLogSys != null
				&& (mLogSys.getOptions() & 0x18) > 0) {
			mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
		}

		return write(mWriteBuffer, 0, LEN_HEADER + LEN_PING);

	}

	public boolean sendLinkCheckReqReceiver() {
		byte[] buffer = mWriteBuffer;
		NetByte.clear(buffer);

		int buf_pos = 0;

		// Header 설정(MsgType, Length)
		setHeader(buffer, KskyBSMSPacket.T_PONG, LEN_PING);

		buf_pos += KskyBSMSPacket.LEN_HEADER;
		// Serial Number
		setString2ByteStream(buffer, buf_pos, "0x00", LEN_SERIAL);
		buf_pos += KskyBSMSPacket.LEN_SERIAL;

		// Result
		setString2ByteStream(buffer, buf_pos, "00", LEN_RESULT);
		buf_pos += KskyBSMSPacket.LEN_RESULT;

		if (mLogSys != null
				&& (mLogSys.getOptions() & 0x18) > 0) {
			mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
		}

		return write(mWriteBuffer, 0, LEN_HEADER + LEN_PING);

	}

	public boolean sendLinkCheckResReceiver() {
		byte[] buffer = mWriteBuffer;
		NetByte.clear(buffer);

		int buf_pos = 0;

		// Header 설정(MsgType, Length)
		setHeader(buffer, KskyBSMSPacket.T_PING, LEN_PING);

		buf_pos += KskyBSMSPacket.LEN_HEADER;
		// Serial Number
		setString2ByteStream(buffer, buf_pos, "0x00", LEN_SERIAL);
		buf_pos += KskyBSMSPacket.LEN_SERIAL;

		// Result
		setString2ByteStream(buffer, buf_pos, "00", LEN_RESULT);
		buf_pos += KskyBSMSPacket.LEN_RESULT;

		if (mLogSys != null
				&& (mLogSys.getOptions() & 0x18) > 0) {
			mLogSys.debug("WRITE=[%s]", new String(mWriteBuffer));
		}

		return write(mWriteBuffer, 0, LEN_HEADER + LEN_PING);

	}

	/**
	 * Reads the 2 bytes right after the header, which is where a bind response keeps its result.
	 */
	public String getResult() {
		return getStringFromByteStream(mReadBuffer, LEN_HEADER, LEN_RESULT);
	}

	boolean setNum2ByteStream(byte[] data, int start_pos, int num, int type) {
		NetByte.encodeUnsignedInt(num, data, start_pos, type);
		return true;
	}

	boolean setString2ByteStream(byte[] data, int start_pos, String str,
			int max_str_len) {
		NetByte.encodeString(str, data, start_pos, max_str_len);
		return true;
	}

	int getNumFromByteStream(byte[] msg_packet, int start_pos, int len) {
		return (int) NetByte.decodeUnsignedInt(msg_packet, start_pos, len);
	}

	String getStringFromByteStream(byte[] msg_packet, int start_pos, int len) {
		// String.trim removes every leading and trailing character at or below space, NUL
		// included, so decoded fields come back without padding.
		return NetByte.decodeString(msg_packet, start_pos, len).trim();
	}

	/**
	 * Returns the serial of the last received submit, report or ack, which is the first 16 body
	 * bytes.
	 */
	public String getMsgKey() {
		return getStringFromByteStream(mReadBuffer, LEN_HEADER, LEN_SERIAL)
				.trim();
	}
	/**
	 * Returns the CID of a received bind request, which is the first 10 body bytes.
	 */
	public String getID() {
		return getStringFromByteStream(mReadBuffer, LEN_HEADER, LEN_CID)
				.trim();
	}
	public String getRtype() {
		return getStringFromByteStream(mReadBuffer, LEN_HEADER+40, LEN_RTYPE)
				.trim();
	}
	
	/**
	 * Parses the 2 digits after the 16-byte serial, so a submit ack carrying "55" gives 55;
	 * non-digit content makes parseInt throw.
	 */
	public int getResultCode() {
		return Integer.parseInt(getStringFromByteStream(mReadBuffer,
				LEN_HEADER + LEN_SERIAL, LEN_RESULT));
	}

	/**
	 * Report field offsets: telco starts at 6+16=22, the date at 22+8=30 and the result at
	 * 30+16=46.
	 */
	public String getReportTelInfo() {
		return getStringFromByteStream(mReadBuffer, LEN_HEADER + LEN_SERIAL,
				LEN_TELINFO).trim();
	}

	public String getReportRptDate() {
		return getStringFromByteStream(mReadBuffer, LEN_HEADER + LEN_SERIAL
				+ LEN_TELINFO, LEN_RPTDATE).trim();
	}

	public String getReportResultCode() {
		return getStringFromByteStream(mReadBuffer, LEN_HEADER + LEN_SERIAL
				+ LEN_TELINFO + LEN_RPTDATE, LEN_RESULT);
	}

	/**
	 * Pads data to len with fillData, counting data in bytes of the default charset; side "L" in
	 * any case pads on the left, and any other side pads on the right. For example,
	 * ("41",4,"0","L") gives "0041" and ("7",4,"0","R") gives "7000". If data already has len or
	 * more bytes, the loop runs zero times and data comes back unchanged. A multi-character
	 * fillData is repeated once per missing byte, so the result can be longer than len.
	 */
	public static String fillPosition(String data, int len, String fillData,
			String side) {

		String value = "";
		int sub = len - data.getBytes().length;

		if (side.equalsIgnoreCase("L")) {
			for (int i = 0; i < sub; i++) {
				value += fillData;
			}
			value += data;
		} else {

			for (int i = 0; i < sub; i++) {
				value += fillData;
			}
			value = data + value;
		}

		return value;
	}
}
