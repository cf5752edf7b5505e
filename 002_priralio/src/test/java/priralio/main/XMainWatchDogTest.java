package priralio.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priralio.main.XMainSmsTest.DB_URL;
import static priralio.main.XMainSmsTest.count;
import static priralio.main.XMainSmsTest.freePort;
import static priralio.main.XMainSmsTest.off;
import static priralio.main.XMainSmsTest.simSmsRelay;
import static priralio.main.XMainSmsTest.waitFor;
import static priralio.main.XMainSmsTest.xmain;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * 이중화 job: 한 DB 를 보는 주(M_1)와 대기(S_2) 에이전트. 주만 발송하고, 주가 멈추면 대기가 SC_WATCHDOG 에서
 * 자기 행을 active 로 바꾸고 서비스를 띄워, 알람 SMS 와 그 뒤에 넣은 행을 보낸다 (interval 은 하한 30 초).
 */
class XMainWatchDogTest {

	@Test
	void standbyTakesOverWhenTheMasterStops() throws Exception {
		int port = freePort();
		// Both homes share one DB and one relay port. Flag M_1 shows up as TR_NUM 1 and S_2 as
		// TR_NUM 2 in SC_WATCHDOG.
		Path master = home("wd-master", port, "M_1");
		Path standby = home("wd-standby", port, "S_2");

		try (Connection db = DriverManager.getConnection(DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			for (String t : new String[] { "SC_TRAN", "SC_LOG", "SC_WATCHDOG" }) {
				st.execute("DROP TABLE IF EXISTS " + t);
			}
			// 릴레이는 따로 띄운다: 결과 코드 순환은 JVM 안에서 static 이라 같은 JVM 의 XMainSmsTest 에 걸린다
			Process relay = simSmsRelay(master, port);
			Process m = xmain(master, "wd-master");
			Process s = null;
			try {
				// The standby starts only after the master has made SC_WATCHDOG, so the master's
				// row is the first to become active.
				waitFor(() -> count(st, "SHOW TABLES LIKE 'SC_WATCHDOG'") == 1, 60);
				s = xmain(standby, "wd-standby");
				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_WATCHDOG WHERE TR_NUM = 1 AND TR_ACTIVE = 'Y'") == 1, 90);
				st.execute("INSERT INTO SC_TRAN (TR_PHONE, TR_CALLBACK, TR_MSG) VALUES ('01012345678', '0212345678', 'by master')");
				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_LOG") == 1, 60);
				assertEquals(1, count(st, "SELECT COUNT(*) FROM SC_WATCHDOG WHERE TR_NUM = 2 AND TR_ACTIVE = 'N'"));
				// The standby's log has no sms file, so it did not send.
				assertEquals(0, new File(standby.toFile(), "log").list((d, n) -> n.startsWith("sms")).length, "standby sent");

				Files.delete(master.resolve("data/wd-master.alive"));
				assertTrue(m.waitFor(60, TimeUnit.SECONDS), "master did not stop");
				// 주의 행이 interval*1.1 보다 오래되면 대기는 세 번 확인한 뒤 넘겨받는다
				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_WATCHDOG WHERE TR_NUM = 2 AND TR_ACTIVE = 'Y'") == 1, 180);
				assertEquals(1, count(st, "SELECT COUNT(*) FROM SC_WATCHDOG WHERE TR_NUM = 1 AND TR_ACTIVE = 'N'"));
				// The alarm SMS is logged like any sent row, with the number and callback that the
				// copied config.xml gives.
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

	/** home/conf 를 복사하고 watchdog 을 켠다 (README 의 두 홈) */
	static Path home(String name, int port, String flag) throws Exception {
		// These calls are String.replace, which does not check. If the template's text changes,
		// watchdog stays off and the test only times out.
		return XMainSmsTest.home(name, xml -> off(xml, "mms").replace("port=\"17001\"", "port=\"" + port + "\"")
				.replace("<watchdog use=\"N\">", "<watchdog use=\"Y\">").replace("<flag>M_1<", "<flag>" + flag + "<"));
	}
}
