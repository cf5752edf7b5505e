package priralio.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priralio.main.XMainSmsTest.DB_URL;
import static priralio.main.XMainSmsTest.count;
import static priralio.main.XMainSmsTest.freePort;
import static priralio.main.XMainSmsTest.home;
import static priralio.main.XMainSmsTest.java;
import static priralio.main.XMainSmsTest.off;
import static priralio.main.XMainSmsTest.waitFor;
import static priralio.main.XMainSmsTest.xmain;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import priralio.common.api.kskyb.simMMS;

import stubs.relay.Lgu2MmsRelay;
import stubs.relay.LguMmsRelay;

/**
 * MMS 발송 job: XMain 을 프로그램 시작 그대로 (mms 테이블 세트 셋: LGU, LGU2, KskyB) 띄우고, 각 발송 테이블에 넣은
 * 문자 MMS, 이미지 MMS, 잘못된 행이 릴레이를 거쳐 결과 코드, 통신사와 함께 로그 테이블에 들어오는지 확인한다.
 * 릴레이는 결과를 1000, 2005, ... 통신사를 SKT, KTF, ... (KskyB simMMS 는 10001, 10002, ...) 순서로 준다.
 */
class XMainMmsTest {

	static final String[][] TABLES = { { "MMS_MSG", "MMS_LOG" }, { "MMS_MSG_LGU2", "MMS_LOG_LGU2" },
			{ "MMS_MSG_KSKYB", "MMS_LOG_KSKYB" } };

	@Test
	void rowsGoFromEachSendTableThroughItsRelayToItsLogTable() throws Exception {
		ServerSocket lgu = new LguMmsRelay().start(0);
		ServerSocket lgu2 = new Lgu2MmsRelay().start(0);
		int kskyb = freePort();
		Path home = home("xmain-mms-home", xml -> off(xml, "sms").replace("port=\"17002\"", "port=\"" + lgu.getLocalPort() + "\"")
				.replace("port=\"17003\"", "port=\"" + lgu2.getLocalPort() + "\"").replace("port=\"17004\"", "port=\"" + kskyb + "\""));

		try (Connection db = DriverManager.getConnection(DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			for (String[] t : TABLES) {
				st.execute("DROP TABLE IF EXISTS " + t[0] + ", " + t[1]);
			}

			// KskyB 는 코드의 시뮬레이터 (로그 파일을 작업 폴더에 쓴다)
			Process sim = java(home, home.resolve("kskyb.out"), simMMS.class.getName(), "-port:" + kskyb, "-submitack_sleep:0");
			Process agent = xmain(home, "mtest");
			try {
				// 에이전트가 테이블을 만든 뒤에 넣는다
				waitFor(() -> count(st, "SHOW TABLES LIKE 'MMS_LOG_KSKYB'") == 1, 60);
				insert(st, "MMS_MSG", "'', 'nobody', 0, NULL");
				insert(st, "MMS_MSG_LGU2", "'01055556666', 'lost', 1, 'missing.jpg'");
				insert(st, "MMS_MSG_KSKYB", "'', 'nobody', 0, NULL");
				for (String[] t : TABLES) {
					insert(st, t[0], "'01012345678', 'text', 0, NULL");
					insert(st, t[0], "'01098765432', 'image', 1, 'sample.jpg'");
				}
				for (String[] t : TABLES) {
					waitFor(() -> count(st, "SELECT COUNT(*) FROM " + t[1]) == 3 && count(st, "SELECT COUNT(*) FROM " + t[0]) == 0, 90);
				}

				Map<String, String> lgu_rows = rows(st, "MMS_LOG", "LGU");
				assertEquals("1000 SKT 0", lgu_rows.get("text"));
				assertEquals("2005 KTF 1", lgu_rows.get("image"));
				assertEquals("9002 NUL 0", lgu_rows.get("nobody"));

				Map<String, String> lgu2_rows = rows(st, "MMS_LOG_LGU2", "LGU2");
				assertEquals("1000 SKT 0", lgu2_rows.get("text"));
				assertEquals("2005 KTF 1", lgu2_rows.get("image"));
				assertEquals("9007 NUL 0", lgu2_rows.get("lost"));
				// 전달된 것에만 수신확인(1070)이 온다
				assertNotNull(readDate(st, "text"));
				assertNull(readDate(st, "image"));

				Map<String, String> kskyb_rows = rows(st, "MMS_LOG_KSKYB", "KskyB");
				assertEquals("1000 10001 0", kskyb_rows.get("text"));
				assertEquals("2005 10002 1", kskyb_rows.get("image"));
				assertEquals("9002 NUL 0", kskyb_rows.get("nobody"));

				Files.delete(home.resolve("data/mtest.alive"));
				assertTrue(agent.waitFor(60, TimeUnit.SECONDS), "agent did not stop");
			} finally {
				agent.destroyForcibly();
				sim.destroyForcibly();
			}
		}
	}

	static void insert(Statement st, String table, String phone_subject_files) throws Exception {
		st.execute("INSERT INTO " + table + " (PHONE, SUBJECT, FILE_CNT, FILE_PATH1, CALLBACK, MSG) VALUES ("
				+ phone_subject_files + ", '0212345678', 'hello')");
	}

	/** SUBJECT -> "RSLT TELCOINFO FILE_CNT_REAL" (상태 3, CLASS_ID 확인) */
	static Map<String, String> rows(Statement st, String table, String class_id) throws Exception {
		Map<String, String> rows = new HashMap<String, String>();
		try (ResultSet rs = st.executeQuery("SELECT SUBJECT, RSLT, TELCOINFO, FILE_CNT_REAL, STATUS, CLASS_ID FROM " + table)) {
			while (rs.next()) {
				rows.put(rs.getString(1), rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
				assertEquals("3", rs.getString(5));
				assertEquals(class_id, rs.getString(6));
			}
		}
		return rows;
	}

	static String readDate(Statement st, String subject) throws Exception {
		try (ResultSet rs = st.executeQuery("SELECT READDATE FROM MMS_LOG_LGU2 WHERE SUBJECT = '" + subject + "'")) {
			return rs.next() ? rs.getString(1) : "no row";
		}
	}
}
