package priralio.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priralio.main.XMainSmsTest.DB;
import static priralio.main.XMainSmsTest.DB_URL;
import static priralio.main.XMainSmsTest.copyConf;
import static priralio.main.XMainSmsTest.count;
import static priralio.main.XMainSmsTest.freePort;
import static priralio.main.XMainSmsTest.java;
import static priralio.main.XMainSmsTest.replace;
import static priralio.main.XMainSmsTest.rewrite;
import static priralio.main.XMainSmsTest.waitFor;
import static priralio.main.XMainSmsTest.xmain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.relay.PIServer;

/**
 * 단말정보(PI) 조회 job: home-pi 의 agent.conf/session.xml 로 XMain 을 띄우면 (config.xml 로 바뀐다)
 * PI_TRAN 에 넣은 번호를 PI 서버 stand-in 에 물어 통신사, 모델, LCD 크기, MMS/스마트폰 여부를 적는다.
 * 빈 번호는 "22" (없는 번호). 마지막 번호의 report 는 보낼 것이 없을 때 온다. sms 매퍼가 함께 올라가 있다.
 */
class XMainPiTest {

	@Test
	void numbersInPiTableGetHandsetDetailsFromServer() throws Exception {
		int port = freePort(), sms_port = freePort();
		Path home = Paths.get("target/xmain-pi-home").toAbsolutePath();
		copyConf(Paths.get("../../002_priralio/home-pi/conf"), home.resolve("conf"));
		Files.deleteIfExists(home.resolve("conf/config.xml"));
		// sms 매퍼도 올라가도록 SMS 를 켠다 (릴레이 없이: PI 의 문장 이름이 sms 의 것과 겹치지 않는지)
		copyConf(Paths.get("../../002_priralio/home/conf/sms"), home.resolve("conf/sms"));
		Path agent_conf = home.resolve("conf/agent.conf"), session = home.resolve("conf/session.xml");
		rewrite(agent_conf, agent_conf, s -> replace(s, "3306/priralio\n", "3306/" + DB + "\n", "agent.use.pi = on",
				"agent.use.pi = on\nagent.use.sms = on"));
		rewrite(session, session, s -> replace(s, "\"17101\"", "\"" + port + "\"", "\"17001\"", "\"" + sms_port + "\""));

		try (Connection db = DriverManager.getConnection(DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			st.execute("DROP TABLE IF EXISTS PI_TRAN");

			Process server = java(null, home.resolve("pi.out"), "-Dport=" + port, "-Dlog-dir=" + home.resolve("relay-log"),
					"-Dlog-level=INFO", PIServer.class.getName());
			Process agent = xmain(home, "pitest");
			try {
				waitFor(() -> count(st, "SHOW TABLES LIKE 'PI_TRAN'") == 1, 60);
				st.execute("INSERT INTO PI_TRAN (TR_PHONE) VALUES ('01012345678'), (''), ('01098765432')");
				waitFor(() -> count(st, "SELECT COUNT(*) FROM PI_TRAN WHERE TR_SENDSTAT = '2' OR TR_RSLTSTAT = '22'") == 3, 60);

				Map<String, String> rows = new HashMap<String, String>();
				try (ResultSet rs = st.executeQuery("SELECT TR_PHONE, TR_SENDSTAT, TR_RSLTSTAT, TR_NET, TR_MODEL, "
						+ "TR_LCDSIZE, TR_MMS, TR_SMART FROM PI_TRAN")) {
					while (rs.next()) {
						StringBuilder sb = new StringBuilder();
						for (int i = 2; i <= 8; i++) {
							sb.append(rs.getString(i)).append(i < 8 ? "," : "");
						}
						rows.put(rs.getString(1), sb.toString());
					}
				}
				// stand-in 은 가운데 자리로 통신사, 뒤 네 자리로 단말을 정한다
				assertEquals("2,00,KTF,LG-F160L,480x800,Y,N", rows.get("01012345678"));
				assertEquals("2,00,SKT,LM-V500N,1080x2340,Y,Y", rows.get("01098765432"));
				assertEquals("1,22,null,null,null,null,null", rows.get(""));

				Files.delete(home.resolve("data/pitest.alive"));
				assertTrue(agent.waitFor(60, TimeUnit.SECONDS), "agent did not stop");
			} finally {
				agent.destroyForcibly();
				server.destroyForcibly();
			}
		}
	}
}
