/*
 * Stand-in for the KT Xroshot message server (class id Xroshot), not KT's code: written from the agent's side
 * (SMSXroshotSender, SMSXroshotReceiver, XroshotPacket), building its answers with the project's own XroshotXml
 * and reading the ciphered numbers with XroshotPacket.decrypto2. One TCP line per agent:
 * req_auth -> res_auth (Result 0, Time); req_regist (the AuthTicket is taken as it comes) -> res_regist (Result 0,
 * SessionID, SendLimitPerSecond); req_send_message_2 -> res_send_message_all (Result 0, JobID); later, on the same
 * line, req_report for each accepted message (Result 0, 1, 2 and TelcoInfo SKT, KTF, LGT in turn), reading the
 * agent's res_report; req_ping -> res_ping. Messages are UTF-8 XML ended by NUL; the agent takes only "</MAS>\0"
 * at the end, so the line feed that XroshotXml puts before the NUL is left out.
 * MMS (MMSXroshotSender): req_storage -> res_storage (a ticket and the ciphered Path of the file host to POST the file
 * to); the file host (HTTP, -DfilePort; the agent's upload URL has no port, so 80) keeps a POST whose
 * X-FUS-Authentication is the ticket given for that path and answers Result 0; req_finish_upload -> res_finish_upload
 * (Result 0 if the file came); req_send_message_2 names the uploaded files in its Attachment elements.
 * Start: java -Dport=N [-DfilePort=80] -cp "stubs/relay/target/classes:stubs/relay/target/lib/*" stubs.relay.XroshotRelay
 */
package stubs.relay;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import priralio.common.api.xroshot.XroshotPacket;
import priralio.common.api.xroshot.XroshotXml;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import com.sun.net.httpserver.HttpServer;

import yoyozo.util.Timex;

public class XroshotRelay extends Relay {

	/** 번호와 내용을 감싸는 키 (XroshotPacket.reqSend 와 같다) */
	static final byte[] ONE_TIME_KEY = "OnetimeSecretKey".getBytes();

	private final XroshotPacket mCipher = new XroshotPacket(null, null, null, null, null);
	private int mJobId = 0;
	/** 파일 서버: 내준 티켓 -> 경로, 받은 파일의 경로 -> 크기 */
	private final Map<String, String> mTickets = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> mUploads = new ConcurrentHashMap<String, Integer>();

	public XroshotRelay() {
		super("0", "1", "2");
	}

	synchronized String nextJobId() {
		return "J" + (++mJobId);
	}

	/** MMS 첨부를 받는 파일 서버 (HTTP POST, 경로마다 내준 티켓을 X-FUS-Authentication 으로 확인한다) */
	public HttpServer startFileHost(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			String result = path.equals(mTickets.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-FUS-Authentication")))) ? "0" : "1";
			if ("0".equals(result)) {
				mUploads.put(path, body.length);
			}
			log("UPLOAD PATH=%s SIZE=%d R=%s", path, body.length, result);
			byte[] res = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FUS><Result>" + result + "</Result><Path>" + path
					+ "</Path><Message>" + ("0".equals(result) ? "stored" : "unknown ticket") + "</Message></FUS>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, res.length);
			exchange.getResponseBody().write(res);
			exchange.close();
		});
		http.start();
		log("file host listens on port=%s", http.getAddress().getPort());
		return http;
	}

	@Override
	void line(Socket socket) throws Exception {
		socket.setSoTimeout(200);
		InputStream in = new BufferedInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		SAXBuilder builder = new SAXBuilder();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// 접수한 메시지의 리포트 {CustomMessageID, Result, TelcoInfo, JobID}: 들어온 것이 없을 때 보낸다
		LinkedList<String[]> reports = new LinkedList<String[]>();
		String user = "";
		while (true) {
			int c;
			try {
				c = in.read();
			} catch (SocketTimeoutException e) {
				while (!reports.isEmpty()) {
					String[] r = reports.poll();
					XroshotXml xml = start("req_report");
					xml.addElementXml("CustomMessageID", r[0]);
					xml.addElementXml("Result", r[1]);
					xml.addElementXml("Time", Timex.toFormat14());
					xml.addElementXml("TelcoInfo", r[2]);
					xml.addElementXml("JobID", r[3]);
					send(out, xml);
					log("REPORT U=%s K=%s R=%s TC=%s JID=%s", user, r[0], r[1], r[2], r[3]);
				}
				continue;
			}
			if (c < 0) {
				log("CLOSE U=%s", user);
				return;
			}
			if (c != 0) {
				text.write(c);
				continue;
			}
			Element mas = builder.build(new StringReader(text.toString("UTF-8").trim())).getRootElement();
			text.reset();
			String method = mas.getAttributeValue("method");
			if ("req_auth".equals(method)) {
				log("AUTH SP=%s", mas.getChildTextTrim("ServiceProviderID"));
				XroshotXml xml = start("res_auth");
				xml.addElementXml("Result", "0");
				xml.addElementXml("Time", Timex.toFormat14());
				send(out, xml);
			} else if ("req_regist".equals(method)) {
				user = mas.getChildTextTrim("EndUserID");
				log("LOGIN SP=%s U=%s AuthKey=%s Version=%s", mas.getChildTextTrim("ServiceProviderID"), user,
						mas.getChildTextTrim("AuthKey"), mas.getChildTextTrim("Version"));
				XroshotXml xml = start("res_regist");
				xml.addElementXml("Result", "0");
				xml.addElementXml("SessionID", "S" + socket.getPort());
				xml.addElementXml("SendLimitPerSecond", "100");
				send(out, xml);
			} else if ("req_storage".equals(method)) {
				String key = mas.getChildTextTrim("CustomMessageID");
				String path = "/storage/" + key + "/" + mas.getChildTextTrim("Filename");
				String ticket = "T" + nextJobId();
				mTickets.put(ticket, path);
				XroshotXml xml = start("res_storage");
				xml.addElementXml("Result", "0");
				xml.addElementXml("AuthTicket", ticket);
				xml.addElementXml("Path", mCipher.encrypto2(path.getBytes(StandardCharsets.UTF_8), ONE_TIME_KEY));
				send(out, xml);
				log("STORAGE U=%s K=%s PATH=%s", user, key, path);
			} else if ("req_finish_upload".equals(method)) {
				String path = mCipher.decrypto2(mas.getChildTextTrim("Path"), ONE_TIME_KEY);
				XroshotXml xml = start("res_finish_upload");
				xml.addElementXml("Result", mUploads.containsKey(path) ? "0" : "1");
				send(out, xml);
				log("FINISH U=%s K=%s PATH=%s FileSize=%s UPLOADED=%s", user, mas.getChildTextTrim("CustomMessageID"), path,
						mas.getChildTextTrim("FileSize"), mUploads.get(path));
			} else if ("req_send_message_2".equals(method)) {
				String key = mas.getChildTextTrim("CustomMessageID");
				String job = nextJobId();
				// MMS (MessageType 4): Attachment 마다 올라온 파일의 "경로 크기"
				StringBuilder files = new StringBuilder();
				for (Object a : mas.getChild("Message").getChildren("Attachment")) {
					String path = mCipher.decrypto2(((Element) a).getTextTrim(), ONE_TIME_KEY);
					files.append(files.length() > 0 ? ", " : "").append(path).append(' ').append(mUploads.get(path));
				}
				log("SUBMIT U=%s K=%s DA=%s CB=%s JID=%s%s", user, key,
						mCipher.decrypto2(mas.getChild("Message").getChildTextTrim("ReceiveNumber"), ONE_TIME_KEY),
						mCipher.decrypto2(mas.getChildTextTrim("CallbackNumber"), ONE_TIME_KEY), job,
						"4".equals(mas.getChildTextTrim("MessageType")) ? " MMS SUBJECT=" + mas.getChild("Message").getChildTextTrim("Subject")
								+ " FILES=[" + files + "]" : "");
				XroshotXml xml = start("res_send_message_all");
				xml.addElementXml("CustomMessageID", key);
				xml.addElementXml("Result", "0");
				xml.addElementXml("Time", Timex.toFormat14());
				xml.addElementXml("JobID", job);
				send(out, xml);
				String[] result = nextResult();
				reports.add(new String[] { key, result[0], result[1], job });
			} else if ("res_report".equals(method)) {
				log("RAK U=%s JID=%s R=%s", user, mas.getChildTextTrim("JobID"), mas.getChildTextTrim("Result"));
			} else if ("req_ping".equals(method)) {
				XroshotXml xml = start("res_ping");
				xml.addElementXml("Result", "0");
				send(out, xml);
				log("PONG U=%s", user);
			} else {
				log("unknown method=%s U=%s", method, user);
			}
		}
	}

	static XroshotXml start(String method) {
		XroshotXml xml = new XroshotXml();
		xml.resetXml(method);
		return xml;
	}

	static void send(OutputStream out, XroshotXml xml) throws IOException {
		xml.endElementXml();
		out.write(xml.getXml().replace("</MAS>\n\0", "</MAS>\0").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		XroshotRelay relay = new XroshotRelay();
		relay.start(Integer.getInteger("port", 0));
		if (System.getProperty("filePort") != null) {
			relay.startFileHost(Integer.getInteger("filePort"));
		}
		block();
	}
}
