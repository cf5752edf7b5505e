/*
 * Runs XMain as a child process on a home that has only the legacy agent.conf and session.xml,
 * then checks that it writes config.xml, renames the old files to .bak and sends SMS through a
 * relay process. The first test then stops the agent by deleting its alive file and drives
 * AgentSetupChecker through its stdin, watching its output file with Console. The second test
 * turns on batch result updates and checks the log rows. The helpers, DB name and URL come from
 * XMainSmsTest, and each test drops SC_TRAN and SC_LOG so the agent creates them again.
 */
package priralio.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static priralio.main.XMainSmsTest.DB;
import static priralio.main.XMainSmsTest.DB_URL;
import static priralio.main.XMainSmsTest.count;
import static priralio.main.XMainSmsTest.freePort;
import static priralio.main.XMainSmsTest.home;
import static priralio.main.XMainSmsTest.java;
import static priralio.main.XMainSmsTest.replace;
import static priralio.main.XMainSmsTest.rewrite;
import static priralio.main.XMainSmsTest.simSmsRelay;
import static priralio.main.XMainSmsTest.waitFor;
import static priralio.main.XMainSmsTest.xmain;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import priralio.common.util.AgentSetupChecker;

/**
 * 옛 설정 이전: conf/agent.conf 와 conf/session.xml 만 있는 home 으로 XMain 을 띄우면 config.xml 을 만들고
 * (옛 파일은 .bak) 그 설정으로 SMS 를 보낸다. 이어서 그 home 에서 AgentSetupChecker 를 콘솔 입력으로 돌린다:
 * DB 확인, 릴레이 확인, 시험 발송 (릴레이의 전송 응답까지), 틀린 DB 비밀번호는 그 오류를 보여 준다.
 */
class LegacyConfigSetupCheckerTest {

	@Test
	void legacyHomeIsMigratedAndSetupCheckerSendsThroughIt() throws Exception {
		// A free port is written into session.xml so the relay and the agent meet on the same
		// port.
		int port = freePort();
		Path home = home("legacy-home", xml -> xml);
		Path conf = home.resolve("conf");
		Path config = conf.resolve("config.xml");
		// With config.xml gone, only the legacy files are left, and the migration path is forced
		// to run.
		Files.delete(config);
		rewrite(conf.resolve("legacy/agent.conf"), conf.resolve("agent.conf"), s -> replace(s, "3306/priralio\n", "3306/" + DB + "\n"));
		rewrite(conf.resolve("legacy/session.xml"), conf.resolve("session.xml"), s -> replace(s, "\"17001\"", "\"" + port + "\""));

		try (Connection db = DriverManager.getConnection(DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			st.execute("DROP TABLE IF EXISTS SC_TRAN");
			st.execute("DROP TABLE IF EXISTS SC_LOG");

			// 릴레이는 따로 띄운다: 결과 코드 순환은 JVM 안에서 static 이라 같은 JVM 의 XMainSmsTest 에 걸린다
			Process relay = simSmsRelay(home, port);
			Process agent = xmain(home, "xtest");
			Process checker = null;
			try {
				// The agent creating SC_LOG is the sign that it is up. A row inserted before then
				// could find no table.
				waitFor(() -> count(st, "SHOW TABLES LIKE 'SC_LOG'") == 1, 60);
				st.execute("INSERT INTO SC_TRAN (TR_PHONE, TR_CALLBACK, TR_MSG) VALUES ('01012345678', '0212345678', 'migrated')");
				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_LOG WHERE TR_SENDSTAT = '2'") == 1, 60);

				// config.xml 은 agent.conf 와 session.xml 의 설정을 담고, 옛 파일은 .bak 이 된다
				String xml = new String(Files.readAllBytes(config), StandardCharsets.ISO_8859_1);
				assertTrue(xml.contains("<url>" + DB_URL + "</url>"), xml);
				assertTrue(xml.contains("<service name=\"sms\" mt=\"Y\""), xml);
				assertTrue(xml.contains("classId=\"LGU\" table=\"1\" ip=\"127.0.0.1\" port=\"" + port + "\" id=\"testid\" password=\"testpw\""), xml);
				assertTrue(xml.contains("<logType>single</logType>"), xml);
				assertFalse(Files.exists(conf.resolve("agent.conf")));
				assertTrue(Files.exists(conf.resolve("agent.conf.bak")));
				assertTrue(Files.exists(conf.resolve("session.xml.bak")));

				// The agent must have exited before the checker uses the same home and database;
				// the test waits up to 60 s.
				Files.delete(home.resolve("data/xtest.alive"));
				assertTrue(agent.waitFor(60, TimeUnit.SECONDS), "agent did not stop");

				checker = checker(home, "checker.out", config);
				Console c = new Console(checker, home.resolve("checker.out"));
				// An empty answer writes nothing. It only moves Console past that text so that the
				// next identical prompt is matched afresh.
				c.answer("menu number : ", "1");
				c.answer("is successfully connected to Database", "");
				c.answer("menu number : ", "2");
				c.answer("is successfully connected to LGU+ SMS Server", "");
				// Menu 4 and then 1 lead to the test send. The three lines after "server connect
				// success." are the phone, the callback and the message.
				c.answer("menu number : ", "4");
				c.answer("menu number : ", "1");
				c.answer("server connect success.", "01098765432\n0212345678\nsetup-check");
				c.answer("send success.", "");
				c.answer("menu number : ", "0");
				assertTrue(checker.waitFor(30, TimeUnit.SECONDS), "checker did not end");
			} finally {
				// Child processes are killed in finally, so a failed assertion leaves no agent,
				// relay or checker running.
				agent.destroyForcibly();
				relay.destroyForcibly();
				if (checker != null) {
					checker.destroyForcibly();
				}
			}
			// 릴레이가 전송 응답을 주어 발송 상태가 되었다 (리포트는 다음 에이전트 시작 때 받는다)
			try (ResultSet rs = st.executeQuery("SELECT TR_SENDSTAT, TR_ROUTEID FROM SC_TRAN WHERE TR_MSG = 'setup-check'")) {
				assertTrue(rs.next());
				assertEquals("1", rs.getString(1));
				assertEquals("testid", rs.getString(2));
			}

			Path bad = conf.resolve("config-badpw.xml");
			// Only the DB password differs in this copy, so "Database Connection Failed." must be
			// caused by the login.
			rewrite(config, bad, s -> replace(s, "<password>agent</password>", "<password>wrong</password>"));
			checker = checker(home, "checker-bad.out", bad);
			try {
				Console c = new Console(checker, home.resolve("checker-bad.out"));
				c.answer("menu number : ", "1");
				c.answer("Database Connection Failed.", "");
				c.answer("menu number : ", "0");
				assertTrue(Pattern.compile("Database Connection Failed\\..*ErrMsg=\\[.*Access denied for user 'agent'").matcher(c.text()).find(), c.text());
			} finally {
				checker.destroyForcibly();
			}
		}
	}

	/** agent.conf 의 sms.dbupdate.batch = on: 결과는 파일 큐를 거쳐 DlvUpdater/RptUpdater 가 묶어 쓰고, Carer 가 로그로 옮긴다 */
	@Test
	void legacyBatchUpdateWritesResultsAndMovesRows() throws Exception {
		int port = freePort();
		Path conf = home("legacy-batch-home", xml -> xml).resolve("conf");
		Files.delete(conf.resolve("config.xml"));
		rewrite(conf.resolve("legacy/agent.conf"), conf.resolve("agent.conf"),
				s -> replace(s, "3306/priralio\n", "3306/" + DB + "\n", "agent.use.sms = on", "agent.use.sms = on\nsms.dbupdate.batch = on"));
		rewrite(conf.resolve("legacy/session.xml"), conf.resolve("session.xml"), s -> replace(s, "\"17001\"", "\"" + port + "\""));

		try (Connection db = DriverManager.getConnection(DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			st.execute("DROP TABLE IF EXISTS SC_TRAN");
			st.execute("DROP TABLE IF EXISTS SC_LOG");
			Process relay = simSmsRelay(conf.getParent(), port);
			Process agent = xmain(conf.getParent(), "xtest");
			try {
				waitFor(() -> count(st, "SHOW TABLES LIKE 'SC_LOG'") == 1, 60);
				st.execute("INSERT INTO SC_TRAN (TR_PHONE, TR_CALLBACK, TR_MSG) VALUES ('01012345678', '0212345678', 'batch'), ('', '0212345678', 'nobody')");
				// Both rows must reach SC_LOG and SC_TRAN must be empty. This passes only after
				// the batch writers and the move to the log have all run, so it gets 90 s.
				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_LOG WHERE TR_SENDSTAT = '2'") == 2 && count(st, "SELECT COUNT(*) FROM SC_TRAN") == 0, 90);
				assertEquals(1, count(st, "SELECT COUNT(*) FROM SC_LOG WHERE TR_PHONE = '01012345678' AND TR_RSLTSTAT = '06' AND TR_ROUTEID = 'testid'"));
				// The row with an empty phone ends with result 22, and the valid one with 06.
				assertEquals(1, count(st, "SELECT COUNT(*) FROM SC_LOG WHERE TR_PHONE = '' AND TR_RSLTSTAT = '22'"));
			} finally {
				agent.destroyForcibly();
				relay.destroyForcibly();
			}
		}
	}

	/**
	 * The checker gets the same process_id as the agent and is pointed at the given config file,
	 * so a changed copy can be tested.
	 */
	static Process checker(Path home, String out, Path config) throws Exception {
		return java(null, home.resolve(out), "-Dprocess_id=xtest", "-Dconfig=" + config, AgentSetupChecker.class.getName());
	}

	/** 콘솔: 출력 파일에 기다리는 글이 나온 뒤에 답을 한 줄 쓴다 (콘솔은 물을 때마다 입력을 새로 읽는다) */
	static final class Console {
		final Process process;
		final Path out;
		/**
		 * Offset just past the last prompt matched. For example, "menu number : " found at 100
		 * sets seen to 114, so the next search finds only a newer prompt.
		 */
		int seen = 0;

		Console(Process process, Path out) {
			this.process = process;
			this.out = out;
		}

		/**
		 * The whole file is read again on each call, because the child keeps appending to it.
		 */
		String text() throws Exception {
			return new String(Files.readAllBytes(out), StandardCharsets.ISO_8859_1);
		}

		void answer(String prompt, String input) throws Exception {
			// Waits up to 30 s for the prompt at or after seen, then writes one line. The console
			// reads input afresh on each question, so answers must not be sent early.
			waitFor(() -> text().indexOf(prompt, seen) >= 0, 30);
			seen = text().indexOf(prompt, seen) + prompt.length();
			if (input.length() > 0) {
				OutputStream in = process.getOutputStream();
				in.write((input + "\n").getBytes(StandardCharsets.ISO_8859_1));
				in.flush();
			}
		}
	}
}
