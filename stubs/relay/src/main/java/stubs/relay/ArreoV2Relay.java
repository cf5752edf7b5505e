/*
 * Stand-in for the Arreo v2 SMS server (class id ARREOV2), not Arreo's code: written from the agent's side
 * (SMSARREOV2Sender) on the project's own packet class ArreoV2Packet (its sendBindRes/sendSubmitRes, header
 * and field lengths). One TCP line per agent: BIND 14 (any CMP_ID/AUTH_SEQ) -> 15 "00"; SUBMIT 16 -> 17 "00" with
 * the SEQ; later, on the same line, REPORT 18 for each accepted message with CMP_MSG_ID and RSLT_VAL -100, 90, 94
 * in turn (ArreoV2Packet.SUCCESS, E_DEST_BUSY, E_POSTPON; a v2 report has no telco field), reading the agent's 19;
 * ALIVE 06 -> 07 "00". The agent's 06 declares 30 bytes and sends 20, so 20 are read.
 * Start: java -Dport=N -cp "stubs/relay/target/classes:stubs/relay/target/lib/*" stubs.relay.ArreoV2Relay
 */
package stubs.relay;

import java.net.Socket;
import java.util.LinkedList;

import priralio.common.api.arreo.v2.ArreoV2Packet;

import yoyozo.net.Net;
import yoyozo.util.Timex;

public class ArreoV2Relay extends Relay {

	/** ArreoV2Packet 을 받은 socket 위에서 쓴다 (패킷 클래스에는 socket 을 받는 생성자가 없다) */
	static class Packet extends ArreoV2Packet {
		final Net mSocket;

		Packet(Socket socket) {
			super(null, 0, null, null);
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

	public ArreoV2Relay() {
		super(String.valueOf(ArreoV2Packet.SUCCESS), String.valueOf(ArreoV2Packet.E_DEST_BUSY),
				String.valueOf(ArreoV2Packet.E_POSTPON));
	}

	@Override
	void line(Socket socket) {
		Packet net = new Packet(socket);
		byte[] b = net.mReadBuffer;
		String user = "";
		// 접수한 메시지의 리포트 {SEQ, 수신번호, 발신번호, CMP_MSG_ID, RSLT_VAL}: 들어온 것이 없을 때 보낸다
		LinkedList<String[]> reports = new LinkedList<String[]>();
		while (true) {
			int n = net.read(b, 0, ArreoV2Packet.HEADER_LENGTH);
			if (n == ArreoV2Packet.TIMEOUT) {
				while (!reports.isEmpty()) {
					String[] r = reports.poll();
					byte[] w = new byte[ArreoV2Packet.HEADER_LENGTH + ArreoV2Packet.LEN_REPORT];
					net.setHeader(w, ArreoV2Packet.REPORT, ArreoV2Packet.LEN_REPORT);
					int pos = put(w, ArreoV2Packet.HEADER_LENGTH, r[0], ArreoV2Packet.LEN_R_SEQ_NO2);
					pos = put(w, pos, r[1], ArreoV2Packet.LEN_R_SND_PHN_ID);
					pos = put(w, pos, r[2], ArreoV2Packet.LEN_R_RCV_PHN_ID);
					pos = put(w, pos, r[3], ArreoV2Packet.LEN_R_CMP_MSG_ID);
					pos = put(w, pos, Timex.toFormat14(), ArreoV2Packet.LEN_R_REG_SND_DTTM);
					pos = put(w, pos, Timex.toFormat14(), ArreoV2Packet.LEN_R_DELIVERTIME);
					put(w, pos, r[4], ArreoV2Packet.LEN_R_RSLT_VAL);
					net.write(w, 0, w.length);
					log("REPORT U=%s K=%s RSLT_VAL=%s", user, r[3], r[4]);
				}
				continue;
			}
			if (n < 0) {
				log("CLOSE U=%s err=%s", user, net.mSocket.getErrMsg());
				return;
			}
			int type = net.getMsgType(b);
			// 에이전트의 06 은 길이를 30 으로 적고 20 바이트를 보낸다
			int len = type == ArreoV2Packet.ALIVE ? ArreoV2Packet.LEN_ALIVE : net.getBodyLen(b);
			if (net.read(b, ArreoV2Packet.HEADER_LENGTH, len) < 0) {
				log("CLOSE U=%s err=%s", user, net.mSocket.getErrMsg());
				return;
			}
			int pos = ArreoV2Packet.HEADER_LENGTH;
			if (type == ArreoV2Packet.BIND) {
				user = field(b, pos, ArreoV2Packet.LEN_B_CMP_ID);
				log("LOGIN CMP_ID=%s AUTH_SEQ=%s VERSION=%s", user, field(b, pos + ArreoV2Packet.LEN_B_CMP_ID,
						ArreoV2Packet.LEN_B_AUTH_SEQ), field(b, pos + 20, ArreoV2Packet.LEN_B_VERSION));
				net.sendBindRes("00");
			} else if (type == ArreoV2Packet.SUBMIT) {
				String seq = field(b, pos, ArreoV2Packet.LEN_S_SEQ_NO2);
				String key = field(b, pos + 31, ArreoV2Packet.LEN_S_CMP_MSG_ID);
				String dest = field(b, pos + 51, ArreoV2Packet.LEN_S_SND_PHN_ID);
				String callback = field(b, pos + 66, ArreoV2Packet.LEN_S_RCV_PHN_ID);
				log("SUBMIT U=%s SEQ=%s K=%s DA=%s CB=%s", user, seq, key, dest, callback);
				net.sendSubmitRes("00", seq);
				reports.add(new String[] { seq, dest, callback, key, nextResult()[0] });
			} else if (type == ArreoV2Packet.REPORT_ACK) {
				log("RAK U=%s RESULT=%s", user, field(b, pos + ArreoV2Packet.LEN_R_A_SEQ_NO2, ArreoV2Packet.LEN_R_A_RESULT));
			} else if (type == ArreoV2Packet.ALIVE) {
				byte[] w = new byte[ArreoV2Packet.HEADER_LENGTH + ArreoV2Packet.LEN_ALIVE_ACK];
				net.setHeader(w, ArreoV2Packet.ALIVE_ACK, ArreoV2Packet.LEN_ALIVE_ACK);
				put(w, ArreoV2Packet.HEADER_LENGTH, "00", ArreoV2Packet.LEN_A_A_RESULT);
				net.write(w, 0, w.length);
				log("PONG U=%s", user);
			} else {
				log("unknown type=%s U=%s", type, user);
				return;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		new ArreoV2Relay().start(Integer.getInteger("port", 0));
		block();
	}
}
