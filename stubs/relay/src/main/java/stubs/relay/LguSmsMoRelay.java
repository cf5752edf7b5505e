/*
 * Stand-in for the LG U+ SMS relay with mobile-originated (MO) messages, which can't be had here (004's
 * priralio.sms.sim.SimSMSRelay never sends one): not the carrier's code, written from the agent's side (SMSLGUSender,
 * SMSLGUReceiver.doNormalMO) on 004's LGUSMSPacket, mode 0 (encryptProtocol 0).
 * Bind 10 -> 11 RESULT 0 (any id/password). Send line: DELIVER2 12 -> 13 RESULT 0, then a REPORT2 14 on the report line
 * ('R') of the same id, with RESULT 06, 07, 14, 99 and MOBILECOM SKT, KTF, LGT in turn (as SimSMSRelay); LINK 100 -> 100.
 * The MO messages it is given ("from|to|text": arguments, the lines of a file named as an argument, then each line typed on
 * its console) go out once each as MO_REPORT2 16 (SN counted on from the start time in seconds, MOBILECOM in turn) on a
 * report line that is bound; the agent's answers (15, 17) are logged.
 * Start: java -Dport=N -cp "stubs/relay/target/classes:stubs/relay/target/lib/*" stubs.relay.LguSmsMoRelay [from|to|text | file]...
 */
package stubs.relay;

import java.net.Socket;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;

public class LguSmsMoRelay extends Relay {

	/** 보낼 MO {from, to, text} */
	private final LinkedBlockingQueue<String[]> mMo = new LinkedBlockingQueue<>();
	/** MO 의 SN: 시작 시각(초)부터 센다 (다시 띄워도 MO_TRAN 의 SN 과 겹치지 않게) */
	private int mMoSn = (int) (System.currentTimeMillis() / 1000);

	public LguSmsMoRelay() {
		super("06", "07", "14", "99");
	}

	/** from|to|text */
	public void push(String line) {
		mMo.add(line.split("\\|", 3));
	}

	@Override
	void line(Socket socket) {
		LGUSMSPacket net = new LGUSMSPacket(socket);
		net.setSoTimeOut(500);
		int type = net.waitMessage();
		for (int i = 0; i < 20 && type == -100; i++) {
			type = net.waitMessage();
		}
		if (type != LGUSMSPacket.BIND2) {
			log("no bind. type=%s err=%s", type, net.getErrMsg());
			return;
		}
		String id = net.getString(LGUSMS.ID);
		boolean report_line = "R".equals(net.getString(LGUSMS.LINE_TYPE));
		HashMap<String, String> data = new HashMap<>();
		data.put(LGUSMS.RESULT, "0");
		net.send(LGUSMSPacket.BIND_ACK2, data);
		log("BIND ID=%s LINE=%s", id, net.getString(LGUSMS.LINE_TYPE));

		// 보낼 리포트 {SN, DSTADDR, RESULT, MOBILECOM}
		Queue<String[]> reports = reports(id);
		while (true) {
			String[] report = report_line ? reports.poll() : null;
			String[] mo = report_line && report == null ? mMo.poll() : null;
			if (report != null) {
				HashMap<String, String> rpt = new HashMap<>();
				rpt.put(LGUSMS.SN, report[0]);
				rpt.put(LGUSMS.DSTADDR, report[1]);
				rpt.put(LGUSMS.RESULT, report[2]);
				rpt.put(LGUSMS.MOBILECOM, report[3]);
				rpt.put(LGUSMS.DELIVERTIME, String.valueOf(System.currentTimeMillis() / 1000));
				net.send(LGUSMSPacket.REPORT2, rpt);
				log("RPT ID=%s K=%s DA=%s R=%s NET=%s", id, report[0], report[1], report[2], report[3]);
			} else if (mo != null) {
				sendMo(net, id, mo);
			}
			type = net.waitMessage();
			if (type == LGUSMSPacket.DELIVER2) {
				String sn = net.getString(LGUSMS.SN);
				String dst = net.getString(LGUSMS.DSTADDR);
				log("DLV ID=%s K=%s DA=%s CB=%s MSG=%s", id, sn, dst, net.getString(LGUSMS.CALLBACK), net.getString(LGUSMS.TEXT));
				String[] result = nextResult();
				reports.add(new String[] { sn, dst, result[0], result[1] });
				data.clear();
				data.put(LGUSMS.RESULT, "0");
				data.put(LGUSMS.DSTADDR, dst);
				data.put(LGUSMS.SN, sn);
				net.send(LGUSMSPacket.DELIVER_ACK2, data);
			} else if (type == LGUSMSPacket.REPORT_ACK2) {
				log("RAK ID=%s R=%s", id, net.getString(LGUSMS.RESULT));
			} else if (type == LGUSMSPacket.MO_REPORT_ACK2) {
				log("MAK ID=%s K=%s R=%s", id, net.getString(LGUSMS.SN), net.getString(LGUSMS.RESULT));
			} else if (type == LGUSMSPacket.LINK_CHECK) {
				data.clear();
				data.put(LGUSMS.RESULT, "0");
				net.send(LGUSMSPacket.LINK_ACK, data);
			} else if (type != -100) {
				log("CLOSE ID=%s type=%s err=%s", id, type, net.getErrMsg());
				return;
			}
		}
	}

	void sendMo(LGUSMSPacket net, String id, String[] mo) {
		int sn;
		synchronized (this) {
			sn = ++mMoSn;
		}
		HashMap<String, String> data = new HashMap<>();
		data.put(LGUSMS.ACCEPTTIME, String.valueOf(System.currentTimeMillis() / 1000));
		data.put(LGUSMS.ORGADDR, mo[0]);
		data.put(LGUSMS.CALLBACK, mo[0]);
		data.put(LGUSMS.DSTADDR, mo.length > 1 ? mo[1] : "");
		data.put(LGUSMS.TEXT, mo.length > 2 ? mo[2] : "");
		data.put(LGUSMS.SN, String.valueOf(sn));
		data.put(LGUSMS.MOBILECOM, TELCOS[sn % TELCOS.length]);
		net.send(LGUSMSPacket.MO_REPORT2, data);
		log("MO ID=%s K=%s FROM=%s TO=%s NET=%s MSG=%s", id, sn, data.get(LGUSMS.ORGADDR), data.get(LGUSMS.DSTADDR),
				data.get(LGUSMS.MOBILECOM), data.get(LGUSMS.TEXT));
	}

	public static void main(String[] args) throws Exception {
		LguSmsMoRelay relay = new LguSmsMoRelay();
		relay.start(Integer.getInteger("port", 0));
		input(args, relay::push);
	}
}
