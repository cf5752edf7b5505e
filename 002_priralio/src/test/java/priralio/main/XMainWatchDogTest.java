package priralio.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priralio.main.XMainSmsTest.count;
import static priralio.main.XMainSmsTest.waitFor;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import priralio.sms.sim.SimSMSRelay;

/**
 * 이중화 job: 한 DB 를 보는 주(M_1)와 대기(S_2) 에이전트. 주만 발송하고, 주가 멈추면 대기가 SC_WATCHDOG 에서
 * 자기 행을 active 로 바꾸고 서비스를 띄워, 알람 SMS 와 그 뒤에 넣은 행을 보낸다 (interval 은 하한 30 초).
 */
class XMainWatchDogTest {

	@Test
	void standbyTakesOverWhenTheMasterStops() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path master = home("wd-master", port, "M_1");
		Path standby = home("wd-standby", port, "S_2");

		try (Connection db = DriverManager.getConnection(XMainSmsTest.DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			for (String t : new String[] { "SC_TRAN", "SC_LOG", "SC_WATCHDOG" }) {
				st.execute("DROP TABLE IF EXISTS " + t);
			}
			// 릴레이는 따로 띄운다: 결과 코드 순환은 JVM 안에서 static 이라 같은 JVM 의 XMainSmsTest 에 걸린다
			Process relay = java(master.resolve("relay.out"), "-Dport=" + port, "-Dlog-dir=" + master.resolve("relay-log"),
					"-Dlog-level=INFO", SimSMSRelay.class.getName());
			Process m = start(master);
			Process s = null;
			try {
				waitFor(() -> count(st, "SHOW TABLES LIKE 'SC_WATCHDOG'") == 1, 60);
				s = start(standby);
				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_WATCHDOG WHERE TR_NUM = 1 AND TR_ACTIVE = 'Y'") == 1, 90);
				st.execute("INSERT INTO SC_TRAN (TR_PHONE, TR_CALLBACK, TR_MSG) VALUES ('01012345678', '0212345678', 'by master')");
				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_LOG") == 1, 60);
				assertEquals(1, count(st, "SELECT COUNT(*) FROM SC_WATCHDOG WHERE TR_NUM = 2 AND TR_ACTIVE = 'N'"));
				assertEquals(0, new File(standby.toFile(), "log").list((d, n) -> n.startsWith("sms")).length, "standby sent");

				Files.delete(master.resolve("data/wd-master.alive"));
				assertTrue(m.waitFor(60, TimeUnit.SECONDS), "master did not stop");
				// 주의 행이 interval*1.1 보다 오래되면 대기는 세 번 확인한 뒤 넘겨받는다
				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_WATCHDOG WHERE TR_NUM = 2 AND TR_ACTIVE = 'Y'") == 1, 180);
				assertEquals(1, count(st, "SELECT COUNT(*) FROM SC_WATCHDOG WHERE TR_NUM = 1 AND TR_ACTIVE = 'N'"));
				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_LOG WHERE TR_PHONE = '01099990000' AND TR_CALLBACK = '0212345678'"
						+ " AND TR_MSG LIKE 'S_2 is started.%'") == 1, 60);
				st.execute("INSERT INTO SC_TRAN (TR_PHONE, TR_CALLBACK, TR_MSG) VALUES ('01098765432', '0212345678', 'by standby')");
				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_LOG WHERE TR_MSG = 'by standby' AND TR_SENDSTAT = '2'") == 1, 60);

				Files.delete(standby.resolve("data/wd-standby.alive"));
				assertTrue(s.waitFor(60, TimeUnit.SECONDS), "standby did not stop");
			} finally {
				relay.destroyForcibly();
				m.destroyForcibly();
				if (s != null) {
					s.destroyForcibly();
				}
			}
		}
	}

	/** home/conf 를 복사하고 watchdog 을 켠다 (README 의 두 홈). 프로세스 id 는 폴더 이름 */
	static Path home(String name, int port, String flag) throws Exception {
		Path home = Paths.get("target", name).toAbsolutePath();
		XMainSmsTest.copyConf(Paths.get("home/conf"), home.resolve("conf"));
		Files.deleteIfExists(home.resolve("data/" + name + ".alive"));
		File[] logs = home.resolve("log").toFile().listFiles();
		for (int i = 0; logs != null && i < logs.length; i++) {
			logs[i].delete();
		}
		Path config = home.resolve("conf/config.xml");
		String xml = new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
				.replace("port=\"17001\"", "port=\"" + port + "\"")
				.replace("3306/priralio<", "3306/" + XMainSmsTest.DB + "<")
				.replace("<service name=\"mms\" mt=\"Y\"", "<service name=\"mms\" mt=\"N\"")
				.replace("<watchdog use=\"N\">", "<watchdog use=\"Y\">").replace("<flag>M_1<", "<flag>" + flag + "<");
		Files.write(config, xml.getBytes(StandardCharsets.UTF_8));
		return home;
	}

	static Process start(Path home) throws Exception {
		return java(home.resolve("agent.out"), "-Dprocess_id=" + home.getFileName(), "-Dconfig=" + home.resolve("conf/config.xml"),
				XMain.class.getName());
	}

	static Process java(Path out, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
	}
}
