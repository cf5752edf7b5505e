/*
 * Stand-in for the LG U+ prepaid relay of the prepayment (JS) mode, which can't be had here: not LG U+'s code, written
 * from the agent's side (priralio.js.module.sms/mms SMSSender, SMSReceiver, MMSSender, MMSReceiver) on the YPacket frame
 * (yoyozo.net.packet.YPacketCodec) with the names of priralio.js.common.protocol.inner.LMC.
 * Bind 2010 -> 2011 RSLT 1000 (any COM_ID/COM_PW, SESSION_TYPE SEND or RECV, SERVICE_TYPE SMS or MMS), link 2020 -> 2021,
 * submit 2030 -> 2031 with RSLT, DESC, CLI_KEY and RS_REMAIN_CNT, the count left on the account (COM_ID).
 * Prepaid: every account starts at 0 and a submit on an account with no count left is answered 4900 (insufficient
 * count) and not sent. Only addCount, called in-process by a test, gives an account a count.
 * Each accepted message is reported (2040) on the RECV line of its account and service, with a result and a telco taken
 * in turn: SMS 06, 07, 14 (the two-digit code SMSReceiver reads), RSLTDATE in epoch seconds; MMS 1000, 2201, 2202 (LMC),
 * RSLTDATE yyyyMMddHHmmss; telcos SKT, KTF, LGT. The agent answers 2041.
 * Start: java -Dport=N -cp "stubs/relay/target/classes:stubs/relay/target/lib/*" stubs.relay.JsRelay
 */
package stubs.relay;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import priralio.js.common.protocol.inner.LMC;

import yoyozo.net.Net;
import yoyozo.net.packet.YPacketCodec;
import yoyozo.util.Timex;

public class JsRelay extends Relay {

	static final String[] MMS_RESULTS = { LMC.R_SUCCESS, LMC.R_RPT_NOTCONNECTED, LMC.R_RPT_EXPIRE };

	/** COM_ID -> 남은 건수 (처음엔 0) */
	private final Map<String, Integer> mRemain = new HashMap<String, Integer>();
	private int mMmsTurn = 0;

	public JsRelay() {
		super("06", "07", "14");
	}

	/** 계정에 건수를 충전한다 (테스트가 직접 부른다) */
	public synchronized void addCount(String com_id, int count) {
		mRemain.merge(com_id, count, Integer::sum);
		log("CHARGE U=[%s] C=[%s]", com_id, mRemain.get(com_id));
	}

	/** 한 건을 쓰고 남은 건수, 남은 건수가 없으면 -1 */
	synchronized int take(String com_id) {
		int left = mRemain.getOrDefault(com_id, 0);
		if (left <= 0) {
			return -1;
		}
		mRemain.put(com_id, left - 1);
		return left - 1;
	}

	synchronized int remain(String com_id) {
		return mRemain.getOrDefault(com_id, 0);
	}

	synchronized String[] nextMmsResult() {
		int n = mMmsTurn++;
		return new String[] { MMS_RESULTS[n % MMS_RESULTS.length], TELCOS[n % TELCOS.length] };
	}

	@Override
	void line(Socket socket) {
		Net net = new Net(socket);
		Map<String, String> data = new HashMap<String, String>();
		String type = YPacketCodec.receive(net, data, new ArrayList<Map<String, String>>(), new ArrayList<Map<String, Object>>());
		if (!LMC.T_REQ_BIND.equals(type)) {
			log("no bind. type=%s err=%s", type, net.getErrMsg());
			return;
		}
		String id = data.get(LMC.COM_ID);
		String session = data.get(LMC.SESSION_TYPE);
		String service = data.get(LMC.SERVICE_TYPE);
		send(net, LMC.T_RES_BIND, map(LMC.RS_RSLT, LMC.R_SUCCESS, LMC.RS_DESC, "success"));
		log("BIND U=[%s] S=[%s] T=[%s] C=[%s] I=[%s]", id, service, session, remain(id), data.get(LMC.CLIENT_INFO));

		boolean recv = LMC.ST_RECV.equals(session);
		// RECV 라인에 보낼 리포트 {CLI_KEY, DSTADDR, RSLT, NET}
		Queue<String[]> reports = reports(service + "/" + id);
		net.setSoTimeOut(500);
		while (true) {
			String[] report = recv ? reports.poll() : null;
			if (report != null) {
				String date = LMC.S_SMS.equals(service) ? String.valueOf(System.currentTimeMillis() / 1000) : Timex.toFormat14();
				send(net, LMC.T_REQ_RPT, map(LMC.RS_CLI_KEY, report[0], LMC.RS_DSTADDR, report[1], LMC.RS_RSLT, report[2],
						LMC.RS_NET, report[3], LMC.RS_RSLTDATE, date));
				log("RPT U=[%s] S=[%s] K=[%s] DA=[%s] R=[%s] NET=[%s]", id, service, report[0], report[1], report[2], report[3]);
				continue;
			}
			data = new HashMap<String, String>();
			List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
			type = YPacketCodec.receive(net, data, new ArrayList<Map<String, String>>(), files);
			if (LMC.T_REQ_DLV.equals(type) && !recv) {
				String key = data.get(LMC.RS_CLI_KEY);
				int left = take(id);
				if (left < 0) {
					send(net, LMC.T_RES_DLV, map(LMC.RS_RSLT, LMC.R_FAIL_RETRY, LMC.RS_DESC, "insufficient count",
							LMC.RS_CLI_KEY, key, LMC.RS_REMAIN_CNT, "0"));
					log("DLV U=[%s] S=[%s] K=[%s] DA=[%s] R=[%s] insufficient count C=[0]", id, service, key,
							data.get(LMC.RS_DSTADDR), LMC.R_FAIL_RETRY);
					continue;
				}
				send(net, LMC.T_RES_DLV, map(LMC.RS_RSLT, LMC.R_SUCCESS, LMC.RS_DESC, "success", LMC.RS_CLI_KEY, key,
						LMC.RS_REMAIN_CNT, String.valueOf(left)));
				log("DLV U=[%s] S=[%s] K=[%s] DA=[%s] SVC=[%s] R=[%s] C=[%s] FILES=[%s]", id, service, key,
						data.get(LMC.RS_DSTADDR), data.get(LMC.RS_SVC_TYPE), LMC.R_SUCCESS, left, names(files));
				String[] result = LMC.S_SMS.equals(service) ? nextResult() : nextMmsResult();
				reports.add(new String[] { key, data.get(LMC.RS_DSTADDR), result[0], result[1] });
			} else if (LMC.T_RES_RPT.equals(type)) {
				log("RAK U=[%s] S=[%s] K=[%s] R=[%s]", id, service, data.get(LMC.RS_CLI_KEY), data.get(LMC.RS_RSLT));
			} else if (LMC.T_REQ_LINK.equals(type)) {
				send(net, LMC.T_RES_LINK, map(LMC.RS_RSLT, LMC.R_SUCCESS, LMC.RS_NUM, data.get(LMC.RS_NUM), LMC.RS_TIME,
						Timex.toFormat14()));
			} else if (!YPacketCodec.NODATA.equals(type)) {
				log("CLOSE U=[%s] S=[%s] T=[%s] type=%s err=%s", id, service, session, type, net.getErrMsg());
				return;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		new JsRelay().start(Integer.getInteger("port", 0));
		block();
	}
}
