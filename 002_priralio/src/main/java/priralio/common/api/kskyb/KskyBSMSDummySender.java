/*
 * Plays the sending side of the SMS relay protocol for one connection. run reads packets through
 * KskyBSMSPacket in a loop, answers pings, and passes submit requests to handleSubmitReq. Each
 * submit is acknowledged with E_SUBMIT_OK after a configurable delay, and a made-up delivery
 * report for its key is stored in the per-id report map taken from sim in the constructor. Result
 * and telco values come from fixed lists that are cycled by static counters shared by all
 * instances.
 */
package priralio.common.api.kskyb;

import java.util.Hashtable;

import yoyozo.log.Logx;
import yoyozo.util.SpeedGun;
import yoyozo.util.Util;

class KskyBSMSDummySender implements Runnable {

	simSMS sim = null;
	String mID = "";
	Hashtable<String, Hashtable<String, String>> mReports = null;
	KskyBSMSPacket mNet = null;
	Logx mLog = null;
	int sleep = 0;

	public KskyBSMSDummySender(simSMS sim, String id, KskyBSMSPacket net,
			int sleep) {
		this.sim = sim;
		this.mID = id;
		this.mNet = net;
		mLog = new Logx(".", mID + "-SEND.log", "[HH:mm:ss:SSS]");
		mLog.setDivideDayYN(true);
		mLog.level("CONSOLE");
		mLog.info(getClass().getSimpleName() + " starts. id=[" + mID + "]");
		// The map comes from sim and is keyed by this connection's id, so reports stored here land
		// in the table sim keeps for that id.
		mReports = sim.getReport(this.mID);
		// This replaces the packet's own timeout; in run, a TIMEOUT result closes the link only
		// once more than 120000 ms have passed since the connection was last used.
		mNet.setSoTimeOut(15000);
		this.sleep = sleep;
	}

	public void run() {
		new SpeedGun();
		boolean is_running = true;

		while (is_running) {
			String type = mNet.waitMessage();

			if (type.equalsIgnoreCase(KskyBSMSPacket.T_SUBMIT_REQ)) {
				handleSubmitReq(type);
			} else if (type.equalsIgnoreCase(KskyBSMSPacket.T_PING)) {
				mLog.info("Relay PING T=[SEND] U=[{}]", mID);
				mNet.sendLinkCheckResSender();
				mLog.info("Relay PONG T=[SEND] U=[{}]", mID);
			} else if (KskyBSMSPacket.TIMEOUT.equals(type)) {
				if (System.currentTimeMillis() - mNet.getLastUsedTime() > 120000) {
					mLog.error("timeout err=[{}]. close()", mNet.getErrMsg());
					mNet.close();
				}
			} else {
				// Any other type, including SOCKET_ERROR and PACKET_ERROR from waitMessage, ends
				// the loop and closes the connection.
				mLog.info("[WARN] invalid type=[" + type + "] err=["
						+ mNet.getErrMsg() + "]");
				is_running = false;
			}
		}

		mNet.close();
	}

	String[] mCodeList = { "00", "04", "09", "55", "36" };
	static int mCodeListPos = 0;

	// cycles through the result codes in order
	String getRandomResult() {
		// The position is static, so all senders share one sequence: five submits across any
		// senders get 00, 04, 09, 55, 36, and the sixth starts again at 00.
		if (mCodeListPos == 5) {
			mCodeListPos = 0;
		}
		return mCodeList[mCodeListPos++ % 5];

	}

	String[] mTelcoList = { "011", "019", "016" };
	static int mTelcoListPos = 0;

	// cycles through the telco codes in order
	String getRandomTelco() {
		if (mTelcoListPos == 3) {
			mTelcoListPos = 0;
		}

		return mTelcoList[mTelcoListPos++ % 3];
	}

	static int seed = 0;

	int handleSubmitReq(String type) {
		String msg_key = mNet.getMsgKey();
		mLog.info("DLV K=[" + msg_key + "]");

		// The sleep runs before the ack is sent, so it sets how long the peer waits for the submit
		// response.
		Util.sleep(sleep);

		String msgType = "MMS";
		if (KskyBSMSPacket.T_SUBMIT_REQ.equals(type)) {
			mNet.sendSubmitRes(msg_key, KskyBSMSPacket.E_SUBMIT_OK);
			msgType = "MMS";
		}
		mLog.info("DAK K=[" + msg_key + "]");

		Hashtable<String, String> report = new Hashtable<String, String>();
		report.put("KEY", msg_key);
		report.put("RESULT", getRandomResult());
		report.put("MOBILECOM", getRandomTelco());
		report.put("TYPE", msgType);
		mReports.put(msg_key, report);

		return 0;
	}
}
