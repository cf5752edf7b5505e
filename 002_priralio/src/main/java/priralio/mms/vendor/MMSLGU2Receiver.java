/*
 * Keeps one receiving session open to an LGU+ MMS server over a YPacket2 connection and writes the
 * delivery reports and read notices it receives into the database. doAbnormalForPacket creates the
 * socket and runs the handshake: a 1010 request answered by 1011, then a 1020 bind answered by
 * 1021 with code "0". doNormal reads from that same connection, one message per call, and
 * dispatches on the message code. Reports (1050) and read notices (1070) update the database
 * through the inherited updateResult and updateRead, and each is answered with 1051 or 1071. While
 * idle, doNormal checks the database connection and sends 1030 pings. When agent info is enabled,
 * the time each send takes is fed to the shared SendSpeedCounter.
 */
package priralio.mms.vendor;

import java.io.IOException;
import java.util.HashMap;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.conf.ConfigInfo;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.common.util.SessionEncrypt;
import priralio.mms.api.LGUMMSField2;

import yoyozo.html.elements.Node;
import yoyozo.html.elements.TextNode;
import yoyozo.html.lexer.Lexer;
import yoyozo.net.ypacket.YPacket2;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class MMSLGU2Receiver extends Receiver {
	/**
	 * Connection built from the session's ip and port. After each waitMessage, getString and
	 * getInt read fields of the message just received, so a field must be read before the next
	 * wait.
	 */
	YPacket2 mNet = null;
    SessionEncrypt mSessionEncrypt = new SessionEncrypt();
    SendSpeedCounter artCounter;
    
	public MMSLGU2Receiver(SessionBean session, int module_type) {
		super(session, module_type);
		this.artCounter = SendSpeedCounter.getInstance();
		this.mNet = new YPacket2(this.mSession.getIp(), Util.atoi(this.mSession.getPort()));
		setStatus(888006);
	}

	public void close() {
		this.mNet.close();
	}
	
	public long getLastUsedTime() {
		return this.mNet.getLastUsedTime();
	}

	public int preparation() {
		return 0;
	}

	public void doNormal() {
		// Bounds each wait to one second, replacing the 10-second timeout set after a successful
		// bind.
		this.mNet.setSoTimeOut(1000);
		
		String s_res = this.mNet.waitMessage();

		// The string returned by waitMessage is either a message code or a status such as
		// SSERR_NODATA; anything not matched below falls into the final else and closes the
		// session.
		if ("1050".equals(s_res)) {
			doNormalReport();
		} else if ("1031".equals(s_res)) {
			// 1031 is the reply to the 1030 ping sent in the idle branch; only its code is logged.
			this.mLogModule.info("PONG T=[RECV] U=[%s] R=[%s]", new Object[] { this.mSession.getId(), this.mNet.getString(LGUMMSField2.CODE), });
		} else if ("1030".equals(s_res)) {
			// nothing to do
		} else if ("1070".equals(s_res)) {
			doNormalRead();
		} else if ("SSERR_NODATA".equals(s_res)) {
			// DB has been idle for a while: make sure the connection is still alive
			if (System.currentTimeMillis() - this.mDBLogic.lastActiveTime() > 5000L) {
				if (!this.mDBLogic.checkConnection()) {
					this.mLogSys.error("[JMM-1001]can't check db connection. err=[%s]", new Object[] { this.mDBLogic.getErrMsg() });

					setStatus(888001);
				}
			}

			// send a keep-alive ping before the socket times out
			if (System.currentTimeMillis() - this.mNet.getLastUsedTime() > this.mSocketTimeout - 2000) {
				HashMap<String, String> net_data = new HashMap<String, String>();
				long current_time = System.currentTimeMillis();

				net_data.put(LGUMMSField2.CODE, "1");
				if (this.mNet.send("1030", net_data) < 0) {
					this.mLogModule.error("[JMM-2002]can't ping. err=[%s]", new Object[] { this.mNet.getErrMsg() });
				} else {
					this.mLogModule.info("PING T=[RECV] U=[%s]", new Object[] { this.mSession.getId() });
				}

				if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
					long nt = System.currentTimeMillis() - current_time;
					// Clamps to zero so a clock step backwards never records a negative send time.
					if (nt < 0L)
						nt = 0L;
					this.artCounter.countNT_MMS("socketSendNT", String.format("%d", new Object[] { Long.valueOf(nt) }));
				}
			}
		} else {
			// Any other result, including read errors, logs the session and error and sets status
			// 888001, the same status used when the database check fails.
			this.mLogSys.info("CLOSE D=[%s] TYPE=[%s] ERR=[%s]", new Object[] { this.mSession, s_res, this.mNet.getErrMsg() });
			setStatus(888001);
		}
		
	}

	/**
	 * Returns 1 when connected and bound, -1 when the socket cannot be made or a send fails, -2
	 * when a reply has the wrong message code, and -30 when the bind is rejected. Each failure
	 * also records a reason with the reconnection manager.
	 */
	public int doAbnormalForPacket() {
		if (!this.mNet.makeSocket()) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			this.mLogSys.error("[MV-2001]can't make socket. err=[%s]", new Object[] { this.mNet.getErrMsg() });
			return -1;
		}

		// One map is reused for both requests and cleared before each, so no bind fields leak into
		// the empty 1010 request.
		HashMap<String, String> net_data = new HashMap<String, String>();

		net_data.clear();
		long current_time = System.currentTimeMillis();
		if (this.mNet.send("1010", net_data) < 0) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_SOCKET_REQUEST_FAIL");
			this.mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]", new Object[] { this.mSession, this.mNet.getErrMsg() });
			return -1;
		}

		if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			long nt = System.currentTimeMillis() - current_time;
			if (nt < 0L)
				nt = 0L;
			this.artCounter.countNT_MMS("socketSendNT", String.format("%d", new Object[] { Long.valueOf(nt) }));
		}

		String s_res = this.mNet.waitMessage();
		// Only a 1011 reply lets the handshake continue; the reply's CODE field is read further
		// down when secure auth is on.
		if (!"1011".equals(s_res)) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			this.mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]", new Object[] { this.mSession, "no service ack. res=[" + s_res + "] err=[" + this.mNet.getErrMsg() + "]" });

			return -2;
		}

		String pwd = this.mSession.getNPwd();

		// With MMS_SECURE_AUTH above zero, the password sent is derived from the auth mode, the
		// CODE of the 1011 reply and the stored password. With auth at zero or below, the stored
		// password is sent as it is.
		if (ConfigInfo.MMS_SECURE_AUTH > 0) {
			pwd = this.mSessionEncrypt.getPwd(ConfigInfo.MMS_SECURE_AUTH, this.mNet.getInt(LGUMMSField2.CODE), this.mSession.getNPwd());
		}

		net_data.clear();
		// Bind request fields: session type "R", user id, password, auth mode, cipher type and app
		// version.
		net_data.put(LGUMMSField2.SESSION_TYPE, "R");
		net_data.put(LGUMMSField2.USER_ID, this.mSession.getId());
		net_data.put(LGUMMSField2.USER_PWD, pwd);
		net_data.put(LGUMMSField2.AUTH, String.valueOf(ConfigInfo.MMS_SECURE_AUTH));
		net_data.put(LGUMMSField2.CIPHER, String.valueOf(ConfigInfo.BIND_ENCRYPTION_TYPE));
		net_data.put(LGUMMSField2.VERSION, ConfigInfo.APP_INFO);

		current_time = System.currentTimeMillis();
		if (this.mNet.send("1020", net_data) < 0) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			this.mLogSys.error("[JMM-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]", new Object[] { this.mSession, this.mNet.getErrMsg() });
			return -1;
		}

		if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			long nt = System.currentTimeMillis() - current_time;
			if (nt < 0L)
				nt = 0L;
			this.artCounter.countNT_MMS("socketSendNT", String.format("%d", new Object[] { Long.valueOf(nt) }));
		}

		s_res = this.mNet.waitMessage();
		if (!"1021".equals(s_res)) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			this.mLogSys.error("[MV-2001]can't connect to LGU+ MMS Server with=[%s]. err=[%s]", new Object[] { this.mSession, "no bind response. res=[" + s_res + "] err=[" + this.mNet.getErrMsg() + "]" });

			return -2;
		}

		String code = this.mNet.getString(LGUMMSField2.CODE);

		// A 1021 reply whose CODE is anything other than "0" is an authentication failure; its
		// description is looked up by message and code.
		if (!"0".equals(code)) {
			ResourceManager.getReconnectionManager(this.mModuleName).setReconnectionStatus("E_AUTH_FAIL");
			this.mLogSys.error("[MV-2001]can't auth to LGU+ MMS Server with=[%s]. code=[%s] desc=[%s]", new Object[] { this.mSession, code, ResourceManager.getResultDescriptor(this.mModuleName).getDescription(s_res, code) });

			return -30;
		}

		if (ConfigInfo.MMS_SECURE_AUTH > 0) {
			this.mLogSys.info(getName() + "=[%s] is Cipher Mode On.", new Object[] { this.mSession });
		}

		// After a successful bind the timeout is raised to 10 seconds; doNormal sets it back to
		// one second on each call.
		this.mNet.setSoTimeOut(10000);
		this.mLogSys.info(getName() + "=[%s] is connected to LGU+ MMS Server", new Object[] { this.mSession });

		return 1;
	}

	/**
	 * Handles a 1050 delivery report: maps it to an internal code, stores it, then acknowledges it
	 * with 1051 carrying the same sequence numbers.
	 */
	void doNormalReport() {
		int result = this.mNet.getInt(LGUMMSField2.CODE);
		String dstaddr = this.mNet.getString(LGUMMSField2.RECEIVER);
		String msg_seq = this.mNet.getString(LGUMMSField2.MSG_SEQ);
		String msg_sub_seq = this.mNet.getString(LGUMMSField2.MSG_SUB_SEQ);
		String telco = this.mNet.getString(LGUMMSField2.TELECOM);
		String delivertime = this.mNet.getString(LGUMMSField2.DONE_DATE);

		// A done date that converts to under 1000 ms is stored as null rather than as a time near
		// the epoch.
		if (Timex.toMillis14(delivertime) < 1000L) {
			delivertime = null;
		}

		// Maps the server's numeric result to an internal code for this class id; only the mapped
		// code "1000" goes to the success queue when agent info is enabled.
		String code = ResourceManager.getCodeMapper(this.mModuleName).convert(this.mClassId, result + "");
		telco = ResourceManager.getSchemaConverter(this.mModuleName).convertTelcoType(telco);

		this.mLogModule.info("RPT U=[%s] K=[%s(%s)] DA=[%s] R=[%s] RD=[%s] TC=[%s]", new Object[] { this.mSession.getId(), msg_seq, msg_sub_seq, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr), Integer.valueOf(result), delivertime, telco });

		if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			if (code.equals("1000")) {
				/* agentinfo */
				HashMap<String, String> srData = new HashMap<String, String>();
				srData.put("TRNUM", msg_sub_seq);
				srData.put("CURRTIME", System.currentTimeMillis()+"");
				mSuccQueMMS.push(srData);
			} else {
				/* agentinfo */
				HashMap<String, String> fcData = new HashMap<String, String>();
				fcData.put("FAILCODE", code);
				fcData.put("CURRTIME", System.currentTimeMillis()+"");
				mFailCntQueMMS.push(fcData);
			}
		}

		String ack_result = "";
		// Arguments are in the order code, done date, telco, sub-sequence. The sub-sequence comes
		// last and is also the key pushed to the success queue.
		int n_res = updateResult(new String[] { code, delivertime, telco, msg_sub_seq });

		// A negative count means the update failed and is acknowledged with "1". A zero count is
		// only warned about and is still acknowledged with "0".
		if (n_res < 0) {
			ack_result = "1";

			this.mLogSys.error("[JMM-1003]can't update result. U=[%s] K=[%s(%s)] DA=[%s] err=[%s]", new Object[] { this.mSession.getId(), msg_seq, msg_sub_seq, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr), this.mDBLogic.getErrMsg() });
		} else {
			if (n_res == 0) {
				this.mLogModule.warn("update count is 0 U=[%s] K=[%s(%s)] DA=[%s]", new Object[] { this.mSession.getId(), msg_seq, msg_sub_seq, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr) });
			}

			ack_result = "0";
		}

		HashMap<String, String> net_data = new HashMap<String, String>();
		net_data.put(LGUMMSField2.CODE, ack_result);
		net_data.put(LGUMMSField2.MSG_SEQ, msg_seq);
		net_data.put(LGUMMSField2.MSG_SUB_SEQ, msg_sub_seq);
		
		long current_time = System.currentTimeMillis();
		// A failed acknowledgement is only logged; the session status is left unchanged.
		if (this.mNet.send("1051", net_data) < 0) {
			this.mLogSys.error("[JMM-2002]can't RPT ACK. err=[%s]", new Object[] { this.mNet.getErrMsg() });
		}
		if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			long nt = System.currentTimeMillis() - current_time;
			if (nt < 0L)
				nt = 0L;
			this.artCounter.countNT_MMS("socketSendNT", String.format("%d", new Object[] { Long.valueOf(nt) }));
		}

		this.mLogModule.info("RAK U=[%s] K=[%s(%s)] DA=[%s] R=[%s] T=[%s]", new Object[] { this.mSession.getId(), msg_seq, msg_sub_seq, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr), ack_result, this.mDBLogic.getElapseTime() });
	}

	/**
	 * Handles a 1070 read notice in the same way as a report, storing read and done dates and
	 * acknowledging with 1071. Unlike reports, it feeds no agent-info queues.
	 */
	void doNormalRead() {
		int result = this.mNet.getInt(LGUMMSField2.CODE);
		String msg_seq = this.mNet.getString(LGUMMSField2.MSG_SEQ);
		String msg_sub_seq = this.mNet.getString(LGUMMSField2.MSG_SUB_SEQ);
		String delivertime = this.mNet.getString(LGUMMSField2.DONE_DATE);
		String read_date = this.mNet.getString(LGUMMSField2.READ_DATE);
		String telco = this.mNet.getString(LGUMMSField2.TELECOM);

		// Both dates follow the rule for reports: a value that converts to under 1000 ms is stored
		// as null.
		if (Timex.toMillis14(read_date) < 1000L) {
			read_date = null;
		}

		if (Timex.toMillis14(delivertime) < 1000L) {
			delivertime = null;
		}

		String code = ResourceManager.getCodeMapper(this.mModuleName).convert(this.mClassId, result + "");
		telco = ResourceManager.getSchemaConverter(this.mModuleName).convertTelcoType(telco);

		this.mLogModule.info("RED U=[%s] K=[%s(%s)] R=[%s] RD=[%s] TC=[%s]", new Object[] { this.mSession.getId(), msg_seq, msg_sub_seq, result, read_date, telco });

		String ack_result = "";
		
		// Arguments are in the order code, done date, read date, telco, sub-sequence.
		int n_res = updateRead(new String[] { code, delivertime, read_date, telco, msg_sub_seq });
		if (n_res < 0) {
			ack_result = "1";

			this.mLogSys.error("[JMM-1003]can't update result. U=[%s] K=[%s(%s)]err=[%s]", new Object[] { this.mSession.getId(), msg_seq, msg_sub_seq, this.mDBLogic.getErrMsg() });
		} else {
			if (n_res == 0) {
				this.mLogModule.warn("update count is 0 U=[%s] K=[%s(%s)]", new Object[] { this.mSession.getId(), msg_seq, msg_sub_seq });
			}

			ack_result = "0";
		}

		HashMap<String, String> net_data = new HashMap<String, String>();
		net_data.put(LGUMMSField2.CODE, ack_result);
		net_data.put(LGUMMSField2.MSG_SEQ, msg_seq);
		net_data.put(LGUMMSField2.MSG_SUB_SEQ, msg_sub_seq);

		long current_time = System.currentTimeMillis();
		if (this.mNet.send("1071", net_data) < 0) {
			this.mLogSys.error("[JMM-2002]can't RPT ACK. err=[%s]", new Object[] { this.mNet.getErrMsg() });
		}
		if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			long nt = System.currentTimeMillis() - current_time;
			if (nt < 0L)
				nt = 0L;
			this.artCounter.countNT_MMS("socketSendNT", String.format("%d", new Object[] { Long.valueOf(nt) }));
		}

		this.mLogModule.info("RDK U=[%s] K=[%s(%s)] R=[%s] T=[%s]", new Object[] { this.mSession.getId(), msg_seq, msg_sub_seq, ack_result, this.mDBLogic.getElapseTime() });
	}

	/**
	 * Concatenates the parsed text of every TextNode the lexer yields. An IOException stops
	 * parsing and keeps the text gathered so far. If no text was found, the raw bytes are decoded
	 * with the platform charset instead.
	 */
	String parseHTML(byte[] buff) {
		String text = "";
		try {
			Lexer lexer = new Lexer(buff);
			Node node = null;
			while ((node = lexer.getNextToken()) != null) {
				if (node instanceof TextNode) {
					TextNode txNode = (TextNode) node;

					text = text + txNode.getParsedText();
				}
			}
		} catch (IOException e) {
		}
		if (text.length() == 0) {
			text = new String(buff);
		}

		return text;
	}

	/**
	 * When IS_MMSMO_FILE_HEADER is on, returns a new array whose first 100 bytes hold the header
	 * plus "total|cur|", zero-padded, followed by the data. For example, header "A|" with total 3
	 * and cur 1 gives "A|3|1|" (6 bytes), then 94 zero bytes, then the data at offset 100. The
	 * header text must fit within those 100 bytes.
	 */
	byte[] getFileHeader(String header, int total_index, int cur_index, byte[] buff) {
		if (ConfigInfo.IS_MMSMO_FILE_HEADER) {
			header = header + total_index + "|";
			header = header + cur_index + "|";

			byte[] header_buff = header.getBytes();

			// header occupies a fixed 100-byte area before the file data
			byte[] ret_buff = new byte[buff.length + 100];

			System.arraycopy(header_buff, 0, ret_buff, 0, header_buff.length);

			System.arraycopy(buff, 0, ret_buff, 100, buff.length);

			return ret_buff;
		}
		// With the flag off, the same array is returned untouched.
		return buff;
	}

	void doNormalMO() {
	}


}
