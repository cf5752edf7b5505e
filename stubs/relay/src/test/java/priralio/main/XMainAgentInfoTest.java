package priralio.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priralio.main.XMainSmsTest.DB_URL;
import static priralio.main.XMainSmsTest.agentLog;
import static priralio.main.XMainSmsTest.count;
import static priralio.main.XMainSmsTest.freePort;
import static priralio.main.XMainSmsTest.home;
import static priralio.main.XMainSmsTest.java;
import static priralio.main.XMainSmsTest.off;
import static priralio.main.XMainSmsTest.replace;
import static priralio.main.XMainSmsTest.simSmsRelay;
import static priralio.main.XMainSmsTest.waitFor;
import static priralio.main.XMainSmsTest.xmain;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;

import stubs.relay.SimAgentInfoServer;

/**
 * agentinfo job: XMain 이 수집 서버 (SimAgentInfoServer) 에 자기 설정과 발송 상태를 보내고, 받은 client id 를 config.xml 에 쓴다.
 * web template job: XMain 이 CLI_* 행에서 설정과 세션을 받아 발송하고 통계를 CLI_SENDSTATINFO 에 쓰며, 변경 플래그로 서비스를 새 값으로 다시 띄운다.
 */
class XMainAgentInfoTest {

	static final ObjectMapper JSON = new ObjectMapper();

	@Test
	void agentInfoSendsConfigAndSendStateAndKeepsTheClientId() throws Exception {
		int relay_port = freePort();
		int ai_port = freePort();
		Path home = home("ai-home", xml -> replace(off(xml, "mms"), "name=\"agentinfo\" use=\"N\"", "name=\"agentinfo\" use=\"Y\"",
				"port=\"17001\"", "port=\"" + relay_port + "\"", "127.0.0.1:17080", "127.0.0.1:" + ai_port));
		Path config = home.resolve("conf/config.xml");
		Path server_out = home.resolve("ai-server.out");

		try (Connection db = DriverManager.getConnection(DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			st.execute("DROP TABLE IF EXISTS SC_TRAN");
			st.execute("DROP TABLE IF EXISTS SC_LOG");

			Process relay = simSmsRelay(home, relay_port);
			Process server = java(null, server_out, "-Dport=" + ai_port, SimAgentInfoServer.class.getName());
			Process agent = null;
			try {
				waitFor(() -> Files.readString(server_out).contains("listens"), 30);
				agent = xmain(home, "xtest");
				waitFor(() -> count(st, "SHOW TABLES LIKE 'SC_LOG'") == 1, 60);
				// 내일 보낼 두 건은 발송 대기 (SMS_READY) 로 남는다
				st.execute("INSERT INTO SC_TRAN (TR_SENDDATE, TR_PHONE, TR_CALLBACK, TR_MSG) VALUES "
						+ "(NOW() + INTERVAL 1 DAY, '01012345678', '0212345678', 'a'), (NOW() + INTERVAL 1 DAY, '01012345679', '0212345678', 'b')");
				waitFor(() -> posts(server_out, "SendstatInfo").stream().anyMatch(p -> "2".equals(p.get("SMS_READY"))), 90);

				Map<String, Object> first = posts(server_out, "ConfigInfo").get(0);
				assertEquals("", first.get("client"));
				assertEquals(home.toFile().getCanonicalPath(), first.get("HOME_DIR"));
				assertEquals("testid", first.get("SMS_SESSION_LIST"));
				assertEquals("SC_TRAN", first.get("SMS_TABLE_SEND"));
				assertEquals(DB_URL, first.get("DB_URL"));
				String client_id = (String) ((Map<?, ?>) first.get("answer")).get("CLIENTID");
				assertTrue(client_id.length() > 0);
				assertTrue(new String(Files.readAllBytes(config), StandardCharsets.ISO_8859_1).contains("<clientID>" + client_id + "</clientID>"));

				for (Map<String, Object> post : posts(server_out, "SendstatInfo")) {
					assertEquals(client_id, post.get("client"));
					assertEquals("1000", ((Map<?, ?>) post.get("answer")).get("RESULT"));
				}

				Files.delete(home.resolve("data/xtest.alive"));
				assertTrue(agent.waitFor(60, TimeUnit.SECONDS), "agent did not stop");
				// 멈출 때 마지막 설정 정보는 상태 0000 으로
				List<Map<String, Object>> configs = posts(server_out, "ConfigInfo");
				assertEquals("0000", configs.get(configs.size() - 1).get("CLIENT_STATUS"));
			} finally {
				if (agent != null) agent.destroyForcibly();
				server.destroyForcibly();
				relay.destroyForcibly();
			}
		}
	}

	@Test
	void webTemplateStartsFromCliRowsWritesStatisticsAndReloadsOnTheChangeFlag() throws Exception {
		int relay_port = freePort();
		Path home = home("wt-home", xml -> replace(off(xml, "mms"), "name=\"webtemplate\" use=\"N\"", "name=\"webtemplate\" use=\"Y\""));

		try (Connection db = DriverManager.getConnection(DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			for (String t : new String[] { "SC_TRAN", "SC_LOG", "CLI_CLIENTINFO", "CLI_CLIENTIDMAP", "CLI_SESSION", "CLI_SENDSTATINFO",
					"CLI_FAILCOUNT", "CLI_FAILCOUNT_ALL", "CLI_SUCCESSRATE", "CLI_SENDSPEED", "CLI_SENDSPEED_ALL", "CLI_ERRORHISTORY" }) {
				st.execute("DROP TABLE IF EXISTS " + t);
			}

			// 처음에는 CLI_* 테이블만 만들고 wid 행이 없어 서비스를 시작하지 못하고 스스로 끝난다
			Process agent = xmain(home, "xtest");
			try {
				waitFor(() -> count(st, "SHOW TABLES LIKE 'CLI_ERRORHISTORY'") == 1, 60);
				assertTrue(agent.waitFor(60, TimeUnit.SECONDS), "agent without its wid row did not end");
			} finally {
				agent.destroyForcibly().waitFor();
			}
			st.execute("INSERT INTO CLI_CLIENTINFO (WID, SERVICE_TYPE, IS_AGENT_USE_MT, SERVICE_TABLE_SEND, SERVICE_TABLE_LOG, "
					+ "LOG_TABLE_INTERVAL, DB_DRIVER, DB_URL, DB_ID, DB_PW, DB_VALIDATION_QUERY, DB_SCHEMA_TYPE, DB_AUTOCREATION, "
					+ "DB_MYSQL_AUTOINCREMENT, DUP_CHECK_SECOND) VALUES ('wt1', 'SMS', 'Y', 'SC_TRAN', 'SC_LOG', 'single', "
					+ "'org.mariadb.jdbc.Driver', '" + DB_URL + "', 'agent', 'agent', 'SELECT 1', 'daemon', 'Y', 'N', 0)");
			// 세션은 config.xml 의 것 (17001) 이 아니라 CLI_SESSION 의 것 (릴레이) 이다
			st.execute("INSERT INTO CLI_SESSION (WID, SERVICE_TYPE, CLASSID, IP, PORT, ID, PASSWORD) "
					+ "VALUES ('wt1', 'SMS', 'LGU', '127.0.0.1', " + relay_port + ", 'testid', 'testpw')");

			Process relay = simSmsRelay(home, relay_port);
			agent = xmain(home, "xtest");
			try {
				waitFor(() -> count(st, "SHOW TABLES LIKE 'SC_LOG'") == 1, 60);
				st.execute("INSERT INTO SC_TRAN (TR_PHONE, TR_CALLBACK, TR_MSG) VALUES ('01012345678', '0212345678', 'one'), "
						+ "('01012345679', '0212345678', 'two')");
				st.execute("INSERT INTO SC_TRAN (TR_SENDDATE, TR_PHONE, TR_CALLBACK, TR_MSG) "
						+ "VALUES (NOW() + INTERVAL 1 DAY, '01012345680', '0212345678', 'tomorrow')");
				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_LOG WHERE TR_ROUTEID = 'testid'") == 2, 90);
				// 설정을 바꾸고 플래그를 세우면 (60초마다 확인) 서비스가 새 값 (중복 검사 30초) 으로 다시 뜬다
				st.execute("UPDATE CLI_CLIENTINFO SET DUP_CHECK_SECOND = 30, IS_CHANGED = 'Y' WHERE WID = 'wt1'");
				waitFor(() -> count(st, "SELECT COUNT(*) FROM CLI_CLIENTINFO WHERE IS_CHANGED = 'N'") == 1, 90);
				waitFor(() -> agentLog(home, "sys").split("Starting PriraLio Messaging Service Threads", -1).length == 3, 60);
				st.execute("INSERT INTO SC_TRAN (TR_PHONE, TR_CALLBACK, TR_MSG) VALUES ('01055556666', '0212345678', 'twice'), "
						+ "('01055556666', '0212345678', 'twice')");
				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_LOG WHERE TR_MSG = 'twice'") == 2, 60);
				assertEquals(1, count(st, "SELECT COUNT(*) FROM SC_LOG WHERE TR_MSG = 'twice' AND TR_RSLTSTAT = '99' AND TR_NET = 'NUL'"));
				// 통계: 내일 보낼 한 건이 발송 대기, client id 와 돌고 있는 설정도 web template DB 에
				waitFor(() -> count(st, "SELECT COUNT(*) FROM CLI_SENDSTATINFO WHERE WID = 'wt1' AND SMS_READY = 1") == 1, 90);
				assertEquals(1, count(st, "SELECT COUNT(*) FROM CLI_CLIENTIDMAP WHERE WID = 'wt1' AND CLIENTID = 'NO_USE_APP_wt1'"));
				assertEquals(1, count(st, "SELECT COUNT(*) FROM CLI_CLIENTINFO WHERE WID = 'wt1' AND MAIN_ID = 'testid'"));

				Files.delete(home.resolve("data/xtest.alive"));
				assertTrue(agent.waitFor(60, TimeUnit.SECONDS), "agent did not stop");
			} finally {
				agent.destroyForcibly();
				relay.destroyForcibly();
			}
		}
	}

	/** 수집 서버가 찍은 한 서비스의 post: JSON_PART 의 값 + client (CLIENTID 인자) + answer (응답) */
	static List<Map<String, Object>> posts(Path server_out, String service) throws Exception {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String line : Files.readAllLines(server_out)) {
			int at = line.indexOf(" " + service + ".do CLIENTID=");
			if (at < 0) continue;
			String body = line.substring(line.indexOf("CLIENTID=", at), line.lastIndexOf(" -> "));
			@SuppressWarnings("unchecked")
			Map<String, Object> post = JSON.readValue(body.substring(body.indexOf("&JSON_PART=") + 11), Map.class);
			post.put("client", body.substring("CLIENTID=".length(), body.indexOf("&JSON_PART=")));
			post.put("answer", JSON.readValue(line.substring(line.lastIndexOf(" -> ") + 4), Map.class));
			list.add(post);
		}
		return list;
	}

}
