/*
 * Stand-in for the LG U+ MMS gateway (class id LGU2), which can't be had here: not the carrier's code, written from the
 * agent's side (MMSLGU2Sender, MMSLGU2Receiver) on the YPacket2 frame (yoyozo.net.packet.YPacketCodec) with LGUMMSField2 names.
 * Service 1010 -> 1011, bind 1020 -> 1021 CODE 0 (any id/password), deliver 1040 -> 1041 CODE 1000, link 1030 -> 1031.
 * Each receiver of a deliver (its MSG_SUB_SEQ) gets a report 1050 on the report line ('R') of the same id, with a result
 * and a telco taken in turn (MmsRelay); a delivered one (1000) is followed by a read report 1070. The agent answers 1051/1071.
 * Start: java -Dport=N -cp "stubs/relay/target/classes:stubs/relay/target/lib/*" stubs.relay.Lgu2MmsRelay
 */
package stubs.relay;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import priralio.mms.api.LGUMMSField2;

import yoyozo.net.Net;
import yoyozo.net.packet.YPacketCodec;
import yoyozo.util.Timex;

public class Lgu2MmsRelay extends MmsRelay {

	public static void main(String[] args) throws Exception {
		new Lgu2MmsRelay().start(Integer.getInteger("port", 0));
		block();
	}

	@Override
	void line(Socket socket) {
		Net net = new Net(socket);
		net.setSoTimeOut(1000);
		String id = null;
		String line = null;
		Queue<String[]> reports = null;

		while (net.isConnected()) {
			String[] report = "R".equals(line) ? reports.poll() : null;
			if (report != null) {
				// {MSG_SEQ, MSG_SUB_SEQ, RECEIVER, CODE, TELECOM}
				String now = Timex.toFormat14();
				send(net, "1050", map(LGUMMSField2.CODE, report[3], LGUMMSField2.MSG_SEQ, report[0],
						LGUMMSField2.MSG_SUB_SEQ, report[1], LGUMMSField2.RECEIVER, report[2], LGUMMSField2.TELECOM, report[4],
						LGUMMSField2.DONE_DATE, now));
				log("RPT U=[%s] K=[%s(%s)] DA=[%s] R=[%s] TC=[%s]", id, report[0], report[1], report[2], report[3], report[4]);
				if ("1000".equals(report[3])) {
					send(net, "1070", map(LGUMMSField2.CODE, report[3], LGUMMSField2.MSG_SEQ, report[0],
							LGUMMSField2.MSG_SUB_SEQ, report[1], LGUMMSField2.TELECOM, report[4], LGUMMSField2.DONE_DATE, now,
							LGUMMSField2.READ_DATE, Timex.toFormat14()));
					log("RED U=[%s] K=[%s(%s)] RD=[%s]", id, report[0], report[1], now);
				}
			}

			Map<String, String> data = new HashMap<String, String>();
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
			String type = YPacketCodec.receive(net, data, list, files);

			if ("1010".equals(type)) {
				send(net, "1011", map(LGUMMSField2.CODE, "0"));
			} else if ("1020".equals(type)) {
				id = data.get(LGUMMSField2.USER_ID);
				line = data.get(LGUMMSField2.SESSION_TYPE);
				reports = reports(id);
				send(net, "1021", map(LGUMMSField2.CODE, "0"));
				log("BIND U=[%s] LINE=[%s]", id, line);
			} else if ("1040".equals(type) && reports != null) {
				String seq = data.get(LGUMMSField2.MSG_SEQ);
				log("DLV U=[%s] K=[%s] SUBJECT=[%s] RECEIVERS=[%s] FILES=[%s]", id, seq, data.get(LGUMMSField2.SUBJECT),
						list.size(), names(files));
				send(net, "1041", map(LGUMMSField2.CODE, "1000", LGUMMSField2.MSG_SEQ, seq));
				for (Map<String, String> rcv : list) {
					String[] result = nextResult();
					reports.add(new String[] { seq, rcv.get(LGUMMSField2.MSG_SUB_SEQ), rcv.get(LGUMMSField2.RECEIVER), result[0],
							result[1] });
				}
			} else if ("1030".equals(type)) {
				send(net, "1031", map(LGUMMSField2.CODE, "0"));
			} else if ("1051".equals(type) || "1071".equals(type)) {
				log("%s U=[%s] K=[%s(%s)] R=[%s]", "1051".equals(type) ? "RAK" : "RDK", id, data.get(LGUMMSField2.MSG_SEQ),
						data.get(LGUMMSField2.MSG_SUB_SEQ), data.get(LGUMMSField2.CODE));
			} else if (!YPacketCodec.NODATA.equals(type)) {
				log("CLOSE U=[%s] LINE=[%s] type=[%s] err=[%s]", id, line, type, net.getErrMsg());
				net.close();
			}
		}
	}
}
