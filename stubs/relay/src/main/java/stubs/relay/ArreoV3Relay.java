/*
 * Stand-in for the Arreo v3 SMS servers (class id ARREOV3), not Arreo's code: written from the agent's side
 * (SMSARREOV3Sender, SMSARREOV3Receiver, ArreoV3INFClient) on the project's own packet class ArreoV3Packet
 * (waitMessage, sendBindRes, sendSubmitRes, sendReportReq, sendLinkchkRes, setHeader). Three ports:
 * INF (-Dport): AGTQCONL -> AGTRCONL "SUCC" listing one RCV and one RPT server (this host, port+1 and port+2);
 * RCV: AGTQCONA -> AGTRCONA "SUCC", AGTQSNDS -> AGTRSNDS (SUCC, sub result 0, SEQ, MSG_ID), AGTQCHKS -> AGTRCHKS;
 * RPT: AGTQCONA -> AGTRCONA "SUCC", then RPTQREPS for each message accepted on a RCV line of the same CMP_ID
 * (RESULT -100, 90, 94 = ArreoV3Packet.SUCCESS, E_DEST_BUSY, E_POSTPON and MNO SKT, KTF, LGT in turn), reading
 * the agent's RPTRREPS; AGTQCHKS -> AGTRCHKS. Any CMP_ID/AUTH_SEQ is accepted.
 * Start: java -Dport=N -cp "stubs/relay/target/classes:stubs/relay/target/lib/*" stubs.relay.ArreoV3Relay
 */
package stubs.relay;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Queue;

import priralio.common.api.arreo.v3.ArreoV3Packet;
import priralio.common.log.AgentLog;

import yoyozo.net.Net;
import yoyozo.util.Timex;

public class ArreoV3Relay extends Relay {

	static final int H = ArreoV3Packet.HEADER_LENGTH;

	/** ArreoV3Packet 을 받은 socket 위에서 쓴다 (패킷 클래스에는 socket 을 받는 생성자가 없다) */
	static class Packet extends ArreoV3Packet {
		final Net mSocket;

		Packet(Socket socket) {
			super((AgentLog) null);
			mSocket = new Net(socket);
			mSocket.setSoTimeOut(200);
		}

		@Override
		public int read(byte[] b, int off, int len) {
			return mSocket.read(b, off, len);
		}

		@Override
		public boolean write(byte[] b, int off, int len) {
			return mSocket.write(b, off, len);
		}
	}

	private int mRcvPort;
	private int mRptPort;
	private int mMsgId = 0;

	public ArreoV3Relay() {
		super(String.valueOf(ArreoV3Packet.SUCCESS), String.valueOf(ArreoV3Packet.E_DEST_BUSY),
				String.valueOf(ArreoV3Packet.E_POSTPON));
	}

	/** INF 를 port 에, RCV 와 RPT 를 port+1, port+2 에 (port 0 이면 셋 다 빈 포트) 연다. INF 를 돌려준다 */
	@Override
	public ServerSocket start(int port) throws IOException {
		mRcvPort = listen(port == 0 ? 0 : port + 1, this::rcv).getLocalPort();
		mRptPort = listen(port == 0 ? 0 : port + 2, this::rpt).getLocalPort();
		return super.start(port);
	}

	synchronized String nextMsgId() {
		return "M" + (++mMsgId);
	}

	/** 받은 AGTQCONL/AGTQCONA 의 CMP_ID (AGENT_VER8, PKT_VER8 다음) 를 남기고 돌려준다 */
	String login(Packet net, String server) {
		String cmp = field(net.mReadBuffer, H + 16, ArreoV3Packet.LEN_B_CMD_ID);
		log("LOGIN %s CMP_ID=%s AUTH_SEQ=%s TYPE=%s", server, cmp, field(net.mReadBuffer, H + 31,
				ArreoV3Packet.LEN_B_AUTH_SEQ), field(net.mReadBuffer, H + 36, ArreoV3Packet.LEN_B_AUTH_TYPE));
		return cmp;
	}

	/** INF (port): AGTQCONL -> AGTRCONL with the RCV and RPT servers */
	@Override
	void line(Socket socket) {
		Packet net = new Packet(socket);
		net.waitMessage();
		if (!ArreoV3Packet.INFO.equals(net.getMsgType())) {
			log("INF: no AGTQCONL. type=%s err=%s", net.getMsgType(), net.mSocket.getErrMsg());
			return;
		}
		login(net, "INF");
		String ip = socket.getLocalAddress().getHostAddress();
		byte[] w = new byte[H + 8 + 2 * 44];
		net.setHeader(w, ArreoV3Packet.INFO_ACK, w.length - H);
		int pos = put(w, H, "SUCC", 4);
		pos = put(w, pos, "2", 4);
		// 서버 하나 = SVR_ID20, TYPE3, 1 칸, IP15, PORT5
		pos = put(w, put(w, pos, "RCV01", 20), "RCV", 4);
		pos = put(w, put(w, pos, ip, 15), String.valueOf(mRcvPort), 5);
		pos = put(w, put(w, pos, "RPT01", 20), "RPT", 4);
		put(w, put(w, pos, ip, 15), String.valueOf(mRptPort), 5);
		net.write(w, 0, w.length);
		log("INF RCV=%s:%s RPT=%s:%s", ip, mRcvPort, ip, mRptPort);
	}

	/** AGTQCONA 를 받아 AGTRCONA "SUCC" 로 답하고 CMP_ID 의 리포트 큐 {MSG_ID, CMP_MSG_ID, RESULT, MNO} 를 돌려준다 (없으면 null) */
	Queue<String[]> bind(Packet net, String server) {
		net.waitMessage();
		if (!ArreoV3Packet.BIND.equals(net.getMsgType())) {
			log("%s: no AGTQCONA. type=%s err=%s", server, net.getMsgType(), net.mSocket.getErrMsg());
			return null;
		}
		String cmp = login(net, server);
		net.sendBindRes("SUCC");
		return reports(cmp);
	}

	void rcv(Socket socket) {
		Packet net = new Packet(socket);
		Queue<String[]> reports = bind(net, "RCV");
		while (reports != null) {
			String type = net.waitMessage();
			byte[] b = net.mReadBuffer;
			if (ArreoV3Packet.SUBMIT.equals(type)) {
				// SEQ20 .. CMP_MSG_ID20 @35, SND_PHN15 @55 (회신번호), RCV_PHN15 @70 (수신번호) .. SVR_ID20 @376
				String seq = field(b, H, ArreoV3Packet.LEN_S_SEQ_NO);
				String key = field(b, H + 35, ArreoV3Packet.LEN_S_CMP_MSG_ID);
				String msg_id = nextMsgId();
				log("SUBMIT SEQ=%s K=%s DA=%s CB=%s RPT=%s MSG_ID=%s", seq, key, field(b, H + 70, 15), field(b, H + 55, 15),
						field(b, H + 376, ArreoV3Packet.LEN_S_SVR_ID), msg_id);
				net.sendSubmitRes("SUCC", "0", seq, msg_id);
				String[] result = nextResult();
				reports.add(new String[] { msg_id, key, result[0], result[1] });
			} else if (ArreoV3Packet.ALIVE.equals(type)) {
				net.sendLinkchkRes("");
				log("PONG RCV");
			} else if (!ArreoV3Packet.TIMEOUT.equals(type)) {
				log("CLOSE RCV type=%s err=%s", type, net.mSocket.getErrMsg());
				return;
			}
		}
	}

	void rpt(Socket socket) {
		Packet net = new Packet(socket);
		Queue<String[]> reports = bind(net, "RPT");
		while (reports != null) {
			String[] r = reports.poll();
			if (r != null) {
				net.sendReportReq(r[0], r[1], Timex.toFormat14(), Timex.toFormat14(), r[2], r[3]);
				log("REPORT MSG_ID=%s K=%s RESULT=%s MNO=%s", r[0], r[1], r[2], r[3]);
				continue;
			}
			String type = net.waitMessage();
			if (ArreoV3Packet.REPORT_ACK.equals(type)) {
				log("RAK MSG_ID=%s RESULT=%s", net.getReportMsgId(), field(net.mReadBuffer, H + 20, 4));
			} else if (ArreoV3Packet.ALIVE.equals(type)) {
				net.sendLinkchkRes("");
				log("PONG RPT");
			} else if (!ArreoV3Packet.TIMEOUT.equals(type)) {
				log("CLOSE RPT type=%s err=%s", type, net.mSocket.getErrMsg());
				return;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		new ArreoV3Relay().start(Integer.getInteger("port", 0));
		block();
	}
}
