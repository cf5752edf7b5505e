package priralio.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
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
		int port, sms_port;
		try (ServerSocket s = new ServerSocket(0); ServerSocket s2 = new ServerSocket(0)) {
			port = s.getLocalPort();
			sms_port = s2.getLocalPort();
		}
		Path home = Paths.get("target/xmain-pi-home").toAbsolutePath();
		XMainSmsTest.copyConf(Paths.get("../../002_priralio/home-pi/conf"), home.resolve("conf"));
		Files.deleteIfExists(home.resolve("conf/config.xml"));
		replace(home.resolve("conf/agent.conf"), "3306/priralio\n", "3306/" + XMainSmsTest.DB + "\n");
		replace(home.resolve("conf/session.xml"), "\"17101\"", "\"" + port + "\"");
		// sms 매퍼도 올라가도록 SMS 를 켠다 (릴레이 없이: PI 의 문장 이름이 sms 의 것과 겹치지 않는지)
		XMainSmsTest.copyConf(Paths.get("../../002_priralio/home/conf/sms"), home.resolve("conf/sms"));
		replace(home.resolve("conf/session.xml"), "\"17001\"", "\"" + sms_port + "\"");
		replace(home.resolve("conf/agent.conf"), "agent.use.pi = on", "agent.use.pi = on\nagent.use.sms = on");

		try (Connection db = DriverManager.getConnection(XMainSmsTest.DB_URL, "agent", "agent");
				Statement st = db.createStatement()) {
			st.execute("DROP TABLE IF EXISTS PI_TRAN");

			System.setProperty("port", String.valueOf(port));
			System.setProperty("log-dir", home.resolve("relay-log").toString());
			System.setProperty("log-level", "INFO");
			Thread server = new Thread(() -> PIServer.main(new String[0]));
			server.setDaemon(true);
			server.start();

			String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
			Process agent = new ProcessBuilder(java, "-Dprocess_id=pitest", "-Dconfig=" + home.resolve("conf/config.xml"),
					"-cp", System.getProperty("java.class.path"), XMain.class.getName())
					.redirectErrorStream(true).redirectOutput(home.resolve("agent.out").toFile()).start();
			try {
				XMainSmsTest.waitFor(() -> XMainSmsTest.count(st, "SHOW TABLES LIKE 'PI_TRAN'") == 1, 60);
				st.execute("INSERT INTO PI_TRAN (TR_PHONE) VALUES ('01012345678'), (''), ('01098765432')");
				XMainSmsTest.waitFor(() -> XMainSmsTest.count(st,
						"SELECT COUNT(*) FROM PI_TRAN WHERE TR_SENDSTAT = '2' OR TR_RSLTSTAT = '22'") == 3, 60);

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
			}
		}
	}

	static void replace(Path file, String from, String to) throws Exception {
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		assertTrue(text.contains(from), from);
		Files.write(file, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}
}
