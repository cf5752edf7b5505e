/*
 * Stand-in (not the real server): the agent-info collecting server that priralio.agentinfo posts to
 * (<service name="agentinfo"><aiurl>). Written from the agent's side (ConfigInfoSender, SendStatSender,
 * FailCountSender, SendSpeedSender, SuccessRateSender, ErrorHistorySender through HttpUtil.httpCall).
 *
 * POST <aiurl>/oapi/client/{ConfigInfo,SendstatInfo,FailCount,FailCountAll,SendSpeed,SendSpeedAll,SuccessRate,ErrorHistory}.do
 * body CLIENTID=<id>&JSON_PART=<json> (the JSON is not URL-encoded), answer JSON {"RESULT","DESC"}: 1000 = done.
 * ConfigInfo.do gives an agent without a client id a new one (CLIENTID in the answer, the agent writes it into its
 * config.xml) and registers any id a ConfigInfo.do brings; the other paths answer 3001 for an id no ConfigInfo.do
 * brought. Each post is printed with its JSON.
 *
 *   java -Dport=17080 -cp "stubs/relay/target/classes:stubs/relay/target/lib/*" stubs.relay.SimAgentInfoServer
 */
package stubs.relay;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SimAgentInfoServer {

	static final String PATH = "/oapi/client/";
	static final String[] SERVICES = { "ConfigInfo", "SendstatInfo", "FailCount", "FailCountAll", "SendSpeed",
			"SendSpeedAll", "SuccessRate", "ErrorHistory" };

	final ObjectMapper mJson = new ObjectMapper();
	/** client ids that a ConfigInfo.do brought or got */
	final Set<String> mClients = ConcurrentHashMap.newKeySet();
	final AtomicInteger mSeq = new AtomicInteger();
	final String mIdPrefix = "AI" + Long.toString(System.currentTimeMillis() / 1000 % 1000000);

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("port", "24080"));
		new SimAgentInfoServer().start(port);
	}

	void start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
		for (String service : SERVICES) {
			server.createContext(PATH + service + ".do", ex -> handle(ex, service));
		}
		server.start();
		print("%s listens on 127.0.0.1:%d%s*.do", getClass().getSimpleName(), port, PATH);
	}

	void handle(HttpExchange ex, String service) {
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(405, -1);
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> answer = answer(service, body);
			byte[] out = mJson.writeValueAsString(answer).getBytes(StandardCharsets.UTF_8);
			print("%s.do %s -> %s", service, body, new String(out, StandardCharsets.UTF_8));

			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			print("%s.do failed: %s", service, e);
		} finally {
			ex.close();
		}
	}

	/** the collecting server's answer for one post */
	Map<String, String> answer(String service, String body) {
		int at = body.indexOf("&JSON_PART=");
		if (!body.startsWith("CLIENTID=") || at < 0) {
			return result("2001", "body must be CLIENTID=...&JSON_PART=...", null);
		}
		String client_id = body.substring("CLIENTID=".length(), at);
		try {
			mJson.readValue(body.substring(at + "&JSON_PART=".length()), Map.class);
		} catch (Exception e) {
			return result("2002", "JSON_PART is not a JSON object", null);
		}

		if ("ConfigInfo".equals(service)) {
			if (client_id.length() == 0) {
				client_id = mIdPrefix + String.format("%03d", mSeq.incrementAndGet());
			}
			mClients.add(client_id);
			return result("1000", "SUCCESS", client_id);
		}
		if (!mClients.contains(client_id)) {
			return result("3001", "unknown CLIENTID=[" + client_id + "], post ConfigInfo.do first", null);
		}
		return result("1000", "SUCCESS", null);
	}

	Map<String, String> result(String code, String desc, String client_id) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("RESULT", code);
		m.put("DESC", desc);
		if (client_id != null) {
			m.put("CLIENTID", client_id);
		}
		return m;
	}

	static synchronized void print(String fmt, Object... args) {
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + String.format(fmt, args));
		System.out.flush();
	}
}
