/*
 * Stand-in for the LG U+ MMS relay (class id LGU, plain mode), which can't be had here: not the carrier's code, written
 * from the agent's side (MMSLGUSender, MMSLGUReceiver) on the server side of 003's LGUMMSPacket.
 * Bind 'a' -> 'b' Code 0 (any id/password), submit 'c' -> 'd' Code 1000, ping 'i' -> pong 'j'.
 * Each receiver of an accepted submit gets a report 'e' on the report line ('R') of the same id, with a result and a telco
 * taken in turn (MmsRelay); the agent answers 'f'.
 * The MO messages it is given ("from|to|subject|text|file|...": arguments, the lines of a file named as an argument, then
 * each line typed on its console) go out once each as 'g' on a report line that is bound, with a telco in turn: MsgSeq50
 * Receiver20 Sender20 Callback20 Subject60 ContentsType4 Telecom10 DoneDate16 AttachCount2, then per part Type1 Name20
 * Size10 and the data (the text as type "T", each file Base64 with its LGUContentType, "I" if it has none), as
 * MMSLGUReceiver reads it (003's MoReq writes another layout); the agent answers 'h'.
 * Start: java -Dport=N -cp "stubs/relay/target/classes:stubs/relay/target/lib/*" stubs.relay.LguMmsRelay [mo line | file]...
 */
package stubs.relay;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import priralio.mms.api.LGUContentType;
import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSPacket;
import priralio.mms.api.element.Attach;
import priralio.mms.api.element.MMSRcv;

import yoyozo.util.Base64;
import yoyozo.util.NetByte;
import yoyozo.util.Timex;

public class LguMmsRelay extends MmsRelay {

	/** 보낼 MO 줄 */
	final Queue<String> mMo = new ConcurrentLinkedQueue<String>();
	int mMoSeq = 0;

	/** from|to|subject|text|file|... */
	public void push(String line) {
		mMo.add(line);
	}

	public static void main(String[] args) throws Exception {
		LguMmsRelay relay = new LguMmsRelay();
		relay.start(Integer.getInteger("port", 0));
		input(args, relay::push);
	}

	@Override
	void line(Socket socket) {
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
			String mo = "R".equals(line) && report == null ? mMo.poll() : null;
			if (mo != null) {
				sendMo(net, id, mo.split("\\|"));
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
			} else if (LGUMMSPacket.T_MO_RES.equals(type)) {
				log("MAK U=[%s] K=[%s] R=[%s]", id, net.getString(LGUMMSField.MsgSeq), net.getString(LGUMMSField.Code));
			} else if (!LGUMMSPacket.ERROR_TIMEOUT.equals(type)) {
				log("CLOSE U=[%s] LINE=[%s] type=[%s] err=[%s]", id, line, type, net.getErrMsg());
				net.close();
			}
		}
	}

	/** mo = {from, to, subject, text, file...} */
	void sendMo(LGUMMSPacket net, String id, String[] mo) {
		try {
			String seq;
			String telco;
			synchronized (this) {
				seq = "MO" + Timex.toFormat14() + (++mMoSeq);
				telco = TELCOS[(mMoSeq - 1) % TELCOS.length];
			}
			byte[] fixed = new byte[11 + 202];
			NetByte.encodeString(LGUMMSPacket.T_MO_REQ, fixed, 0, 1);
			int pos = 11;
			String[] values = { seq, at(mo, 1), at(mo, 0), at(mo, 0), at(mo, 2), mo.length > 4 ? "MMS" : "TXT", telco,
					Timex.toFormat14(), String.valueOf(Math.max(0, mo.length - 3)) };
			int[] lens = { 50, 20, 20, 20, 60, 4, 10, 16, 2 };
			for (int i = 0; i < lens.length; i++) {
				NetByte.encodeString(values[i], fixed, pos, lens[i]);
				pos += lens[i];
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(fixed);
			StringBuilder files = new StringBuilder();
			for (int i = 3; i < mo.length; i++) {
				String name = i == 3 ? "text.txt" : Paths.get(mo[i]).getFileName().toString();
				byte[] data = i == 3 ? mo[3].getBytes(StandardCharsets.UTF_8)
						: Base64.encodeToString(Files.readAllBytes(Paths.get(mo[i])), false).getBytes(StandardCharsets.US_ASCII);
				byte[] head = new byte[31];
				String type = i == 3 ? "T" : LGUContentType.contentType(name);
				NetByte.encodeString(type == null ? "I" : type, head, 0, 1);
				NetByte.encodeString(name, head, 1, 20);
				NetByte.encodeString(String.valueOf(data.length), head, 21, 10);
				out.write(head);
				out.write(data);
				files.append(files.length() > 0 ? ", " : "").append(name).append(' ').append(data.length);
			}
			net.write(out.toByteArray(), 0, out.size());
			log("MO U=[%s] K=[%s] FROM=[%s] TO=[%s] TC=[%s] SUBJECT=[%s] PARTS=[%s]", id, seq, at(mo, 0), at(mo, 1), telco, at(mo, 2), files);
		} catch (Exception e) {
			log("can't send MO=[%s] err=[%s]", String.join("|", mo), e);
		}
	}

	static String at(String[] a, int i) {
		return i < a.length ? a[i] : "";
	}
}
