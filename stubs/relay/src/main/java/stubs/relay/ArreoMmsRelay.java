/*
 * Stand-in for the Arreo MMS relay (class id ARREO), which can't be had here: not Arreo's code, written from the agent's
 * side (MMSARREOSender) on the server side of 003's ARREOMMSPacket. One line per agent, reports on that same line:
 * bind 30 (any UserID/UserPwd) -> 31 Code 1000, submit 10 -> 11 Code 1000, ping 40 -> pong 41 Code 1000.
 * Each accepted submit is reported with 20 (a result and a telco taken in turn, MmsRelay) once the line is idle;
 * the agent answers 21.
 * Start: java -Dport=N -cp "stubs/relay/target/classes:stubs/relay/target/lib/*" stubs.relay.ArreoMmsRelay
 */
package stubs.relay;

import java.net.Socket;
import java.util.LinkedList;

import priralio.mms.api.arreo.ARREOMMSField;
import priralio.mms.api.arreo.ARREOMMSPacket;
import priralio.mms.api.element.Attach;

import yoyozo.util.Timex;

public class ArreoMmsRelay extends MmsRelay {

	public static void main(String[] args) throws Exception {
		new ArreoMmsRelay().start(Integer.getInteger("port", 0));
		block();
	}

	@Override
	void line(Socket socket) {
		ARREOMMSPacket net = new ARREOMMSPacket(socket);
		net.setSoTimeOut(200);
		String type = ARREOMMSPacket.ERROR_TIMEOUT;
		for (int i = 0; i < 50 && ARREOMMSPacket.ERROR_TIMEOUT.equals(type); i++) {
			type = net.waitMessage();
		}
		if (!ARREOMMSPacket.T_BIND_REQ.equals(type)) {
			log("no bind. type=[%s] err=[%s]", type, net.getErrMsg());
			net.close();
			return;
		}
		// 에이전트는 UserID 에 비밀번호를, UserPwd 와 Version 에 id 를 싣는다
		String user = net.getString(ARREOMMSField.UserID).trim();
		net.BindRes(String.valueOf(ARREOMMSPacket.E_SUCCESS));
		log("BIND UserID=[%s] UserPwd=[%s] Version=[%s]", user, net.getString(ARREOMMSField.UserPwd).trim(),
				net.getString(ARREOMMSField.Version).trim());

		// 이 줄에서 접수한 메시지의 리포트 {MsgSeq, 결과, 수신번호, 통신사}: 줄이 비었을 때 보낸다
		LinkedList<String[]> reports = new LinkedList<String[]>();
		while (net.isConnected()) {
			type = net.waitMessage();
			if (ARREOMMSPacket.T_SUBMIT_REQ.equals(type)) {
				String seq = net.getString(ARREOMMSField.MsgSeq).trim();
				String phone = net.getString(ARREOMMSField.Phone).trim();
				StringBuilder files = new StringBuilder();
				for (Attach a : net.getAttachments()) {
					files.append(files.length() > 0 ? ", " : "").append(a.getAttachName().trim()).append(' ').append(a.getAttachSize());
				}
				log("DLV U=[%s] K=[%s] DA=[%s] CB=[%s] SUBJECT=[%s] MSGTYPE=[%s] FILES=[%s]", user, seq, phone,
						net.getString(ARREOMMSField.Callback).trim(), net.getString(ARREOMMSField.Subject).trim(),
						net.getString(ARREOMMSField.MsgType), files);
				net.SubmitRes(seq, String.valueOf(ARREOMMSPacket.E_SUCCESS));
				String[] result = nextResult();
				reports.add(new String[] { seq, result[0], phone, result[1] });
			} else if (ARREOMMSPacket.T_REPORT_RES.equals(type)) {
				log("RAK U=[%s] K=[%s] R=[%s]", user, net.getString(ARREOMMSField.MsgSeq).trim(), net.getString(ARREOMMSField.Code));
			} else if (ARREOMMSPacket.T_PING.equals(type)) {
				net.Pong(String.valueOf(ARREOMMSPacket.E_SUCCESS));
			} else if (ARREOMMSPacket.ERROR_TIMEOUT.equals(type)) {
				for (String[] r = reports.poll(); r != null; r = reports.poll()) {
					String now = Timex.toFormat14();
					net.ReportReq(r[0], r[1], r[2], now, now, r[3]);
					log("RPT U=[%s] K=[%s] DA=[%s] R=[%s] TC=[%s]", user, r[0], r[2], r[1], r[3]);
				}
			} else {
				log("CLOSE U=[%s] type=[%s] err=[%s]", user, type, net.getErrMsg());
				net.close();
			}
		}
	}
}
