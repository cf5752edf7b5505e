/*
 * Stand-in for the SK (class id SKN) SMS and MMS relay, not SK's code: written from the agent's side (SMSSKNSender,
 * SMSSKNReceiver, MMSSKNSender, MMSSKNReceiver) on the project's own packet class SKNSMSPacket (SKNMMSPacket
 * frames the same lines). It accepts the CONNECT the agent sends
 * (REPORTLINE=N: the send line, Y: the report line of the same ID) with ACK CODE 100, acks each SEND/URL/MMS with
 * CODE 100, and reports each accepted KEY on the report line of its ID (REPORT with CODE 100, 400, 410 and
 * NET SKT, KTF, LGT in turn), reading the agent's ACK. PING gets PONG. An MMS carries its contents in IMAGE lines
 * (Base64 of the "__SKN1.0__" container SKNContentsMaker builds); the console shows each content's name and size.
 * Start: java -Dport=N -cp "stubs/relay/target/classes:stubs/relay/target/lib/*" stubs.relay.SknSmsRelay
 */
package stubs.relay;

import java.net.Socket;
import java.util.Base64;
import java.util.Queue;

import priralio.common.api.skn.SKNMMSField;
import priralio.common.api.skn.SKNMMSPacket;
import priralio.common.api.skn.SKNSMSField;
import priralio.common.api.skn.SKNSMSPacket;

import yoyozo.util.Timex;

public class SknSmsRelay extends Relay {

	public SknSmsRelay() {
		super(SKNSMSPacket.E_SUCCESS, SKNSMSPacket.E_SYS_FAIL, SKNSMSPacket.ERROR_INVALID);
	}

	@Override
	void line(Socket socket) {
		SKNSMSPacket net = new SKNSMSPacket(socket);
		String type = net.waitMessage();
		if (!SKNSMSPacket.T_BIND_REQ.equals(type)) {
			log("no CONNECT. type=%s err=%s", type, net.getErrMsg());
			return;
		}
		String id = net.getString(SKNSMSField.ID);
		boolean report_line = "Y".equals(net.getString(SKNSMSField.REPORTLINE));
		log("LOGIN ID=%s REPORTLINE=%s VERSION=%s", id, net.getString(SKNSMSField.REPORTLINE),
				net.getString(SKNSMSField.VERSION));
		// 접속 응답은 ACK CODE 100 (패킷 클래스의 ACK 는 SubmitRes 가 만든다)
		net.SubmitRes(null, SKNSMSPacket.E_SUCCESS, null);

		// 보낼 리포트 {KEY, CODE, NET}
		Queue<String[]> reports = reports(id);
		net.setSoTimeOut(500);
		while (true) {
			String[] report = report_line ? reports.poll() : null;
			if (report != null) {
				net.ReportReq(report[0], report[1], Timex.toFormat14(), null, report[2]);
				log("REPORT ID=%s K=%s CODE=%s NET=%s", id, report[0], report[1], report[2]);
				continue;
			}
			type = net.waitMessage();
			if (SKNSMSPacket.T_SUBMIT_REQ.equals(type) || SKNSMSPacket.T_URL_REQ.equals(type)
					|| SKNMMSPacket.T_SUBMIT_REQ.equals(type)) {
				String key = net.getString(SKNSMSField.KEY);
				log("SUBMIT ID=%s K=%s DA=%s CB=%s%s", id, key, net.getString(SKNSMSField.RECEIVERNUM),
						net.getString(SKNSMSField.CALLBACK), SKNMMSPacket.T_SUBMIT_REQ.equals(type)
								? " MMS SUBJECT=" + net.getString(SKNMMSField.SUBJECT) + " FILES=[" + contents(net.getDump("read")) + "]" : "");
				net.SubmitRes(key, SKNSMSPacket.E_SUCCESS, "accepted");
				String[] result = nextResult();
				reports.add(new String[] { key, result[0], result[1] });
			} else if (SKNSMSPacket.T_REPORT_RES.equals(type)) {
				log("RAK ID=%s K=%s CODE=%s", id, net.getString(SKNSMSField.KEY), net.getString(SKNSMSField.CODE));
			} else if (SKNSMSPacket.T_PING.equals(type)) {
				net.Pong(net.getString(SKNSMSField.KEY));
				log("PONG ID=%s", id);
			} else if (!SKNSMSPacket.NODATA.equals(type)) {
				log("CLOSE ID=%s type=%s err=%s", id, type, net.getErrMsg());
				return;
			}
		}
	}

	/** MMS 의 IMAGE 줄들을 이어 Base64 로 풀고, 묶음 (머리 221 바이트, 개수는 20 번째) 의 content 마다 "이름 크기" */
	static String contents(String dump) {
		StringBuilder image = new StringBuilder();
		for (String line : dump.split("\r\n")) {
			if (line.startsWith(SKNMMSField.IMAGE + ":")) {
				image.append(line.substring(SKNMMSField.IMAGE.length() + 1));
			}
		}
		byte[] b = Base64.getDecoder().decode(image.toString());
		StringBuilder files = new StringBuilder();
		// content: 종류 3, 이름 100, 서비스 3, 예약 100, 길이 10, 데이터
		for (int i = 0, pos = 221; i < Integer.parseInt(field(b, 20, 1)); i++) {
			int len = Integer.parseInt(field(b, pos + 206, 10));
			files.append(files.length() > 0 ? ", " : "").append(field(b, pos + 3, 100)).append(' ').append(len);
			pos += 216 + len;
		}
		return files.toString();
	}

	public static void main(String[] args) throws Exception {
		new SknSmsRelay().start(Integer.getInteger("port", 0));
		block();
	}
}
