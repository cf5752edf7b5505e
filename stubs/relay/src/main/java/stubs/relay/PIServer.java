/*
 * Stand-in for the LG U+ PI (phone info) server, which can't be had: a small replacement written from the agent's
 * side (priralio.phoneinfo.module.SRClient), on the project's own packet class priralio.phoneinfo.api.PIPacket.
 * It binds each connection (0 -> 1), acks each submit (2 -> 3) and then reports (4 and 6 in turn) the handset
 * details it derives from the number it got: carrier, model, LCD size, MMS and smartphone flags. An empty or
 * malformed number gets RESULT 22 in the submit ack (the agent's "no such number") and no report.
 * Report acks (7) are logged, link checks (100) answered.
 *
 *   java -Dport=17101 [-Dlog-dir=./log] [-Dlog-level=INFO] -cp "stubs/relay/target/classes:stubs/relay/target/lib/*" stubs.relay.PIServer
 */
package stubs.relay;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import priralio.phoneinfo.api.PIField;
import priralio.phoneinfo.api.PIPacket;

import yoyozo.logx.Log;
import yoyozo.logx.LogPool;
import yoyozo.util.Util;

public class PIServer implements Runnable {
	// MODEL, SIZE, MMS_YN, SMART_YN
	static final String[][] HANDSETS = {
		{ "SM-G991N", "1080x2400", "Y", "Y" },
		{ "IPHONE13", "1170x2532", "Y", "Y" },
		{ "LM-V500N", "1080x2340", "Y", "Y" },
		{ "LG-F160L", "480x800", "Y", "N" },
		{ "SPH-W2700", "240x320", "N", "N" } };
	static int sReports = 0;

	final PIPacket mNet;
	final Log mLog = LogPool.getSysLogger();
	String mId = "";

	PIServer(Socket sock) {
		mNet = new PIPacket(sock);
	}

	public static void main(String[] args) {
		LogPool.pathRoot(System.getProperty("log-dir", "./log"));
		LogPool.level(System.getProperty("log-level", "CONSOLE"));
		LogPool.setSysLogId(PIServer.class.getSimpleName());
		int port = Util.atoi(System.getProperty("port"));
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			LogPool.getSysLogger().info("PIServer starts. port=%s", port);
			while (true) {
				new Thread(new PIServer(server.accept())).start();
			}
		} catch (Exception e) {
			LogPool.getSysLogger().error("PIServer stops. err=%s", e);
		}
	}

	public void run() {
		while (true) {
			int type = mNet.waitMessage();
			Map<String, String> out = new HashMap<String, String>();
			if (type == PIPacket.BIND) {
				mId = mNet.getString(PIField.ID);
				boolean ok = mId.length() > 0 && mNet.getString(PIField.PWD).length() > 0;
				out.put(PIField.RESULT, ok ? "0" : "2");
				mNet.send(PIPacket.BIND_ACK, out);
				mLog.info("BIND U=[%s] R=[%s]", mId, out.get(PIField.RESULT));
			} else if (type == PIPacket.DELIVER) {
				deliver();
			} else if (type == PIPacket.REPORT_ACK) {
				mLog.info("RAK U=[%s] R=[%s]", mId, mNet.getInt(PIField.RESULT));
			} else if (type == PIPacket.LINK_CHECK) {
				out.put(PIField.RESULT, "0");
				mNet.send(PIPacket.LINK_CHECK, out);
				mLog.info("LINK U=[%s]", mId);
			} else if (type != -100) {
				mLog.info("closed U=[%s] type=[%s] err=[%s]", mId, type, mNet.getErrMsg());
				mNet.close();
				return;
			}
		}
	}

	/** 조회 요청: 번호가 맞으면 ack 0 과 단말정보 report, 아니면 ack 22 */
	void deliver() {
		String phone = mNet.getString(PIField.DSTADDR);
		String sn = String.valueOf(mNet.getInt(PIField.SN));
		boolean ok = phone.matches("01[0-9]{8,9}");

		Map<String, String> ack = new HashMap<String, String>();
		ack.put(PIField.RESULT, ok ? "0" : "22");
		ack.put(PIField.DSTADDR, phone);
		ack.put(PIField.SN, sn);
		mNet.send(PIPacket.DELIVER_ACK, ack);
		mLog.info("DLV U=[%s] DA=[%s] K=[%s] R=[%s]", mId, phone, sn, ack.get(PIField.RESULT));
		if (!ok) {
			return;
		}

		// 번호 뒤 네 자리로 단말, 가운데 자리들로 통신사를 정한다
		int tail = Util.atoi(phone.substring(phone.length() - 4));
		int middle = Util.atoi(phone.substring(3, phone.length() - 4));
		String[] handset = HANDSETS[tail % HANDSETS.length];
		Map<String, String> report = new HashMap<String, String>(ack);
		report.put(PIField.RESULT, "0");
		report.put(PIField.TEL, Relay.TELCOS[middle % Relay.TELCOS.length]);
		report.put(PIField.MODEL, handset[0]);
		report.put(PIField.SIZE, handset[1]);
		report.put(PIField.MMS_YN, handset[2]);
		report.put(PIField.SMART_YN, handset[3]);
		int type = (sReports++ % 2 == 0) ? PIPacket.REPORT : PIPacket.REPORT2;
		mNet.send(type, report);
		mLog.info("RPT%s U=[%s] K=[%s] TEL=[%s] MODEL=[%s] SIZE=[%s] MMS=[%s] SMART=[%s]", type, mId, sn,
				report.get(PIField.TEL), handset[0], handset[1], handset[2], handset[3]);
	}
}
