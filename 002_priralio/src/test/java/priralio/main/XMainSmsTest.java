package priralio.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import priralio.sms.sim.SimSMSRelay;

/**
 * SMS 발송 job: XMain 을 프로그램 시작 그대로 띄우고, SC_TRAN 에 넣은 3 건이 LGU 릴레이 시뮬레이터를 거쳐
 * 결과 코드와 함께 SC_LOG 에 들어오는지 확인한다. 빈 전화번호는 "22".
 */
class XMainSmsTest {

	/** 시험 DB: -Dpriralio.test.db 로 바꿀 수 있다 (동시에 도는 빌드끼리 테이블을 나누지 않도록) */
	static final String DB = System.getProperty("priralio.test.db", "priralio_test");
	static final String DB_URL = "jdbc:mariadb://127.0.0.1:3306/" + DB;

	@Test
	void rowsGoFromSendTableThroughRelayToLogTable() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path home = Paths.get("target/xmain-home").toAbsolutePath();
		copyConf(Paths.get("home/conf"), home.resolve("conf"));
		Path config = home.resolve("conf/config.xml");
		String xml = new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
				.replace("port=\"17001\"", "port=\"" + port + "\"")
				.replace("3306/priralio<", "3306/" + DB + "<")
				.replace("<service name=\"mms\" mt=\"Y\"", "<service name=\"mms\" mt=\"N\""); // MMS: XMainMmsTest (stubs/relay)
		Files.write(config, xml.getBytes(StandardCharsets.UTF_8));

		try (Connection db = DriverManager.getConnection(DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			st.execute("DROP TABLE IF EXISTS SC_TRAN");
			st.execute("DROP TABLE IF EXISTS SC_LOG");

			System.setProperty("port", String.valueOf(port));
			System.setProperty("log-dir", home.resolve("relay-log").toString());
			System.setProperty("log-level", "INFO");
			Thread relay = new Thread(() -> SimSMSRelay.main(new String[0]));
			relay.setDaemon(true);
			relay.start();

			String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
			Process agent = new ProcessBuilder(java, "-Dprocess_id=xtest", "-Dconfig=" + config,
					"-cp", System.getProperty("java.class.path"), XMain.class.getName())
					.redirectErrorStream(true).redirectOutput(home.resolve("agent.out").toFile()).start();
			try {
				// 에이전트가 테이블을 만든 뒤에 넣는다
				waitFor(() -> count(st, "SHOW TABLES LIKE 'SC_LOG'") == 1, 60);
				st.execute("INSERT INTO SC_TRAN (TR_PHONE, TR_CALLBACK, TR_MSG) VALUES "
						+ "('01012345678', '0212345678', 'hello'), ('01098765432', '0212345678', 'world'), "
						+ "('', '0212345678', 'nobody')");
				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_LOG") == 3, 90);

				Map<String, String> codes = new HashMap<String, String>();
				try (ResultSet rs = st.executeQuery("SELECT TR_PHONE, TR_RSLTSTAT, TR_SENDSTAT, TR_CLASSID FROM SC_LOG")) {
					while (rs.next()) {
						codes.put(rs.getString(1), rs.getString(2));
						assertEquals("2", rs.getString(3));
						assertEquals("LGU", rs.getString(4));
					}
				}
				// 릴레이 시뮬레이터는 리포트 결과를 06, 07, 14, 99 순서로 준다
				assertEquals("22", codes.get(""));
				assertEquals("0607", Stream.of(codes.get("01012345678"), codes.get("01098765432")).sorted()
						.reduce("", String::concat));
				assertEquals(0, count(st, "SELECT COUNT(*) FROM SC_TRAN"));

				Files.delete(home.resolve("data/xtest.alive"));
				assertTrue(agent.waitFor(60, TimeUnit.SECONDS), "agent did not stop");
			} finally {
				agent.destroyForcibly();
			}
		}
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(Check check, int seconds) throws Exception {
		long until = System.currentTimeMillis() + seconds * 1000L;
		while (!check.ok()) {
			assertTrue(System.currentTimeMillis() < until, "timed out");
			Thread.sleep(500);
		}
	}

	static int count(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? (sql.startsWith("SHOW") ? 1 : rs.getInt(1)) : 0;
		}
	}

	static void copyConf(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		new File(to.toFile(), "../data").mkdirs();
	}
}
