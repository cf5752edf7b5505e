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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import priralio.sms.sim.SimSMSRelay;

/**
 * SMS 발송 job: XMain 을 프로그램 시작 그대로 띄우고, SC_TRAN 에 넣은 3 건이 LGU 릴레이 시뮬레이터를 거쳐
 * 결과 코드와 함께 SC_LOG 에 들어오는지 확인한다. 빈 전화번호는 "22".
 * 아래의 static 도구는 다른 job 시험들 (stubs/relay 의 것도) 이 함께 쓴다.
 */
class XMainSmsTest {

	/** 시험 DB: -Dpriralio.test.db 로 바꿀 수 있다 (동시에 도는 빌드끼리 테이블을 나누지 않도록) */
	static final String DB = System.getProperty("priralio.test.db", "priralio_test");
	static final String DB_URL = "jdbc:mariadb://127.0.0.1:3306/" + DB;
	/** 에이전트 home (002_priralio 에서도 stubs/relay 에서도) */
	static final Path AGENT_HOME = Paths.get(Files.isDirectory(Paths.get("home/conf")) ? "home" : "../../002_priralio/home");

	@Test
	void rowsGoFromSendTableThroughRelayToLogTable() throws Exception {
		// The port is free when the socket closes, but another process could take it before the
		// relay binds.
		int port = freePort();
		// MMS: XMainMmsTest (stubs/relay)
		Path home = home("xmain-home", xml -> off(xml, "mms").replace("port=\"17001\"", "port=\"" + port + "\""));

		try (Connection db = DriverManager.getConnection(DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			st.execute("DROP TABLE IF EXISTS SC_TRAN");
			st.execute("DROP TABLE IF EXISTS SC_LOG");

			Process relay = simSmsRelay(home, port);
			Process agent = xmain(home, "xtest");
			try {
				// 에이전트가 테이블을 만든 뒤에 넣는다
				waitFor(() -> count(st, "SHOW TABLES LIKE 'SC_LOG'") == 1, 60);
				st.execute("INSERT INTO SC_TRAN (TR_PHONE, TR_CALLBACK, TR_MSG) VALUES "
						+ "('01012345678', '0212345678', 'hello'), ('01098765432', '0212345678', 'world'), "
						+ "('', '0212345678', 'nobody')");
				// Carer 는 로그에 넣은 뒤 발송 테이블에서 지운다: 둘 다 끝날 때까지
				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_LOG") == 3 && count(st, "SELECT COUNT(*) FROM SC_TRAN") == 0, 90);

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
				// The two rows can be reported in either order. Sorting makes the pair of results
				// 06 and 07 read "0607" either way.
				assertEquals("0607", Stream.of(codes.get("01012345678"), codes.get("01098765432")).sorted()
						.reduce("", String::concat));

				Files.delete(home.resolve("data/xtest.alive"));
				assertTrue(agent.waitFor(60, TimeUnit.SECONDS), "agent did not stop");
			} finally {
				agent.destroyForcibly();
				relay.destroyForcibly();
			}
		}
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * The check runs before the deadline check, so a check that already holds returns at once. A
	 * timeout fails the test through the assertion. seconds * 1000L avoids int overflow.
	 */
	static void waitFor(Check check, int seconds) throws Exception {
		long until = System.currentTimeMillis() + seconds * 1000L;
		while (!check.ok()) {
			assertTrue(System.currentTimeMillis() < until, "timed out");
			Thread.sleep(500);
		}
	}

	static int count(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			// A SHOW statement gives a row per match and no count, so any row counts as 1. Other
			// SQL must give the count in column 1. No row gives 0.
			return rs.next() ? (sql.startsWith("SHOW") ? 1 : rs.getInt(1)) : 0;
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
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
		// This makes home/data next to the copied folder, where the agent's alive file lives. Both
		// copyConf calls make the same folder.
		new File(to.toFile(), "../data").mkdirs();
	}

	/**
	 * 새 target/NAME: 에이전트 home 의 conf 와 mmsfile 을 복사하고, config.xml 을 시험 DB 와 이 home 의 mmsfile 로 돌린 뒤
	 * edit 로 고친다. home 을 돌려준다
	 */
	static Path home(String name, UnaryOperator<String> edit) throws Exception {
		// The path is relative to the working folder, so each module gets its own target/NAME.
		Path home = Paths.get("target", name).toAbsolutePath();
		if (Files.exists(home)) {
			try (Stream<Path> files = Files.walk(home)) {
				// Reverse order deletes files before their folders. Failed deletes are ignored.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		copyConf(AGENT_HOME.resolve("conf"), home.resolve("conf"));
		copyConf(AGENT_HOME.resolve("mmsfile"), home.resolve("mmsfile"));
		Path config = home.resolve("conf/config.xml");
		// The default DB URL and mmsfile path must be in the copied config.xml (replace asserts
		// it). edit runs after they are changed.
		rewrite(config, config, xml -> edit.apply(replace(xml, "3306/priralio<", "3306/" + DB + "<",
				"<filePath>002_priralio/home/mmsfile<", "<filePath>" + home.resolve("mmsfile") + "<")));
		return home;
	}

	/** config.xml 의 서비스 (sms, mms) 하나를 끈다 */
	static String off(String xml, String service) {
		return replace(xml, "<service name=\"" + service + "\" mt=\"Y\"", "<service name=\"" + service + "\" mt=\"N\"");
	}

	/** text 에서 {찾을 것, 바꿀 것, ...} 을 차례로 바꾼다: 찾을 것은 있어야 한다 */
	static String replace(String text, String... pairs) {
		// pairs must have an even length; an odd one throws on pairs[i + 1]. Each pair sees the
		// text that the earlier pairs left.
		for (int i = 0; i < pairs.length; i += 2) {
			assertTrue(text.contains(pairs[i]), "no " + pairs[i]);
			text = text.replace(pairs[i], pairs[i + 1]);
		}
		return text;
	}

	/** from 을 읽어 edit 로 고쳐 to 에 쓴다 (바이트 그대로 읽고 쓴다) */
	static void rewrite(Path from, Path to, UnaryOperator<String> edit) throws Exception {
		// ISO_8859_1 round-trips every byte, so bytes in any other encoding come back unchanged.
		String text = new String(Files.readAllBytes(from), StandardCharsets.ISO_8859_1);
		Files.write(to, edit.apply(text).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** home/log 에서 이름이 prefix 로 시작하는 로그 파일들을 이어서 (바이트 그대로) */
	static String agentLog(Path home, String prefix) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Stream<Path> files = Files.list(home.resolve("log"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				if (p.getFileName().toString().startsWith(prefix)) sb.append(new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1));
			}
		}
		return sb.toString();
	}

	/** 이 JVM 의 java 와 classpath 로 띄운다: 작업 폴더 dir (null 이면 이 JVM 의 것), 출력은 out */
	static Process java(Path dir, Path out, String... args) throws Exception {
		// The child uses this JVM's java and classpath, so it sees the main and test classes under
		// test.
		List<String> cmd = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		// stderr goes into out, and out is truncated at each start.
		return new ProcessBuilder(cmd).directory(dir == null ? null : dir.toFile()).redirectErrorStream(true)
				.redirectOutput(out.toFile()).start();
	}

	/** XMain 을 프로그램 시작 그대로: home 의 conf/config.xml, 출력은 home/agent.out */
	static Process xmain(Path home, String process_id) throws Exception {
		// process_id names data/<process_id>.alive. The tests delete that file to stop the agent.
		return java(null, home.resolve("agent.out"), "-Dprocess_id=" + process_id, "-Dconfig=" + home.resolve("conf/config.xml"),
				XMain.class.getName());
	}

	/** LGU SMS 릴레이 시뮬레이터: 제 프로세스로 (결과 코드 순환이 JVM 마다 static 이다), 출력은 home/relay.out */
	static Process simSmsRelay(Path home, int port) throws Exception {
		return java(null, home.resolve("relay.out"), "-Dport=" + port, "-Dlog-dir=" + home.resolve("relay-log"), "-Dlog-level=INFO",
				SimSMSRelay.class.getName());
	}
}
