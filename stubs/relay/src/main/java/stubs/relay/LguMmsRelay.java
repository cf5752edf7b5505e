/*
 * Stand-in for the LG U+ MMS relay (class id LGU, plain mode), which can't be had here: not the carrier's code, written
 * from the agent's side (MMSLGUSender, MMSLGUReceiver) on the server side of 003's LGUMMSPacket.
 * Bind 'a' -> 'b' Code 0 (any id/password), submit 'c' -> 'd' Code 1000, ping 'i' -> pong 'j'.
 * Each receiver of an accepted submit gets a report 'e' on the report line ('R') of the same id, with a result and a telco
 * taken in turn (MmsRelay); the agent answers 'f'.
 * Start: java -Dport=N -cp "stubs/relay/target/classes:stubs/relay/target/lib/*" stubs.relay.LguMmsRelay
 */
package stubs.relay;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Queue;

import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSPacket;
import priralio.mms.api.element.Attach;
import priralio.mms.api.element.MMSRcv;

import yoyozo.util.Timex;

public class LguMmsRelay extends MmsRelay {

	public static void main(String[] args) throws Exception {
		new LguMmsRelay().serve(new ServerSocket(Integer.parseInt(System.getProperty("port"))));
	}

	@Override
	void session(Socket socket) {
		LGUMMSPacket net = new LGUMMSPacket(socket);
		net.setSoTimeOut(1000);
		String type = LGUMMSPacket.ERROR_TIMEOUT;
		for (int i = 0; i < 10 && LGUMMSPacket.ERROR_TIMEOUT.equals(type); i++) {
			type = net.waitMessage();
		}
		if (!LGUMMSPacket.T_BIND_REQ.equals(type)) {
			log("no bind. type=[%s] err=[%s]", type, net.getErrMsg());
			net.close();
			return;
		}
		String id = net.getString(LGUMMSField.UserID);
		String line = net.getString(LGUMMSField.SessionType);
		net.BindRes("0", "");
		log("BIND U=[%s] LINE=[%s]", id, line);

		Queue<String[]> reports = reports(id);
		while (net.isConnected()) {
			String[] report = "R".equals(line) ? reports.poll() : null;
			if (report != null) {
				net.ReportReq(report[0], report[1], report[2], Timex.toFormat14(), report[3]);
				log("RPT U=[%s] K=[%s] DA=[%s] R=[%s] TC=[%s]", id, report[0], report[1], report[2], report[3]);
			}
			type = net.waitMessage();
			if (LGUMMSPacket.T_SUBMIT_REQ.equals(type)) {
				String seq = net.getString(LGUMMSField.MsgSeq);
				StringBuilder files = new StringBuilder();
				for (Attach a : net.getAttachments()) {
					files.append(files.length() > 0 ? ", " : "").append(a.getAttachName()).append(' ').append(a.getAttachSize());
				}
				log("DLV U=[%s] K=[%s] SUBJECT=[%s] MSG=[%s] FILES=[%s]", id, seq, net.getString(LGUMMSField.Subject),
						net.getString(LGUMMSField.MsgData), files);
				net.SubmitRes(seq, "1000");
				for (MMSRcv rcv : net.getReceivers()) {
					String[] result = nextResult();
					reports.add(new String[] { seq, rcv.getReceiver(), result[0], result[1] });
				}
			} else if (LGUMMSPacket.T_PING.equals(type)) {
				net.Pong("0");
			} else if (LGUMMSPacket.T_REPORT_RES.equals(type)) {
				log("RAK U=[%s] K=[%s] R=[%s]", id, net.getString(LGUMMSField.MsgSeq), net.getString(LGUMMSField.Code));
			} else if (!LGUMMSPacket.ERROR_TIMEOUT.equals(type)) {
				log("CLOSE U=[%s] LINE=[%s] type=[%s] err=[%s]", id, line, type, net.getErrMsg());
				net.close();
			}
		}
	}
}
