package priralio.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priralio.main.XMainSmsTest.DB_URL;
import static priralio.main.XMainSmsTest.count;
import static priralio.main.XMainSmsTest.home;
import static priralio.main.XMainSmsTest.waitFor;
import static priralio.main.XMainSmsTest.xmain;

import java.net.ServerSocket;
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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.priralio.security.LGUSecurity;
import com.shcard.security.SHEncAriaEmail;

import stubs.relay.LguMmsRelay;
import stubs.relay.LguSmsMoRelay;

/**
 * MO job: XMain 하나 (sms, mms 모두 mo="Y", mms 는 LGU 테이블 세트 하나) 를 프로그램 시작 그대로 띄우고, stand-in 릴레이가
 * 수신선으로 보낸 MO 가 MO_TRAN (발신번호는 SHEncAriaEmail 로 암호화), MMS_MO 에 들어오는지 본다. MO_MAP 에 줄이 있는
 * 번호로 온 SMS MO 에는 자동 응답과 (하루 종일 창의) 알람 SMS 가 발송 테이블을 거쳐 SC_LOG 까지 간다. MMS MO 의 이미지는
 * Security.conf 의 키로 암호화되어 저장되고, LGUSecurity 로 풀면 보낸 바이트 그대로다.
 */
class XMainMoTest {

	static Path home = Paths.get("target/xmain-mo-home").toAbsolutePath();
	static LguSmsMoRelay sms = new LguSmsMoRelay();
	static LguMmsRelay mms = new LguMmsRelay();
	static Connection db;
	static Statement st;
	static Process agent;

	@BeforeAll
	static void startRelaysAndAgent() throws Exception {
		ServerSocket sms_port = sms.start(0);
		ServerSocket mms_port = mms.start(0);
		home("xmain-mo-home", xml -> xml.replace(" mo=\"N\"", " mo=\"Y\"")
				.replace("port=\"17001\"", "port=\"" + sms_port.getLocalPort() + "\"")
				.replace("port=\"17002\"", "port=\"" + mms_port.getLocalPort() + "\"")
				.replaceAll("<session classId=\"(LGU2|KskyB)\"[^>]*/>", "")
				.replaceAll("(?s)<table sequence=\"[23]\">.*?</table>", "")
				.replace("002_priralio/home/conf/Security.conf", home.resolve("conf/Security.conf").toString()));

		db = DriverManager.getConnection(DB_URL, "agent", "agent");
		st = db.createStatement();
		st.execute("DROP TABLE IF EXISTS SC_TRAN, SC_LOG, MO_TRAN, MO_MAP, MMS_MSG, MMS_LOG, MMS_MO");
		agent = xmain(home, "motest");
		// 에이전트가 MO 테이블을 만든 뒤에
		waitFor(() -> count(st, "SHOW TABLES LIKE 'MO_MAP'") == 1 && count(st, "SHOW TABLES LIKE 'MMS_MO'") == 1, 60);
	}

	@AfterAll
	static void stopAgent() throws Exception {
		try {
			Files.deleteIfExists(home.resolve("data/motest.alive"));
			assertTrue(agent.waitFor(60, TimeUnit.SECONDS), "agent did not stop");
		} finally {
			agent.destroyForcibly();
			db.close();
		}
	}

	@Test
	void smsMoIsStoredAndAMappedNumberGetsItsAutoReplyAndAlarm() throws Exception {
		st.execute("INSERT INTO MO_MAP (MO_NUMBER, ALARM_YN, ALARM_DAY_TIME, ALARM_DAY_RECEIVERS, ALARM_DAY_SENDER, ALARM_MSG,"
				+ " AUTO_REPLAY_YN, AUTO_REPLAY_MSG) VALUES ('15881234', 'Y', '00:00-00:00', '01099990001, 123', '0212345678',"
				+ " 'new MO', 'Y', 'thanks')");
		sms.push("01012345678|15881234|coupon please");
		sms.push("01055556666|15880000|no map here");
		waitFor(() -> count(st, "SELECT COUNT(*) FROM MO_TRAN") == 2 && count(st, "SELECT COUNT(*) FROM SC_LOG") == 2
				&& count(st, "SELECT COUNT(*) FROM SC_TRAN") == 0, 90);

		Map<String, String> mo = rows(st, "SELECT MO_NUMBER, MO_SENDER, MO_ORGADDR, MO_MSG, MO_STATUS, MO_REPLY_MSG FROM MO_TRAN");
		assertEquals(SHEncAriaEmail.encrypt("01012345678") + " " + SHEncAriaEmail.encrypt("01012345678") + " coupon please 1 thanks",
				mo.get("15881234"));
		assertEquals(SHEncAriaEmail.encrypt("01055556666") + " " + SHEncAriaEmail.encrypt("01055556666") + " no map here 0 null",
				mo.get("15880000"));
		// 자동 응답은 암호화된 발신번호로 (Sender 가 풀어서 보낸다), 알람은 10 자리가 안 되는 번호를 건너뛴다
		Map<String, String> log = rows(st, "SELECT TR_MSG, TR_PHONE, TR_CALLBACK, TR_RSLTSTAT, TR_NET FROM SC_LOG");
		assertEquals("01099990001 0212345678 06 SKT", log.get("new MO"));
		assertEquals(SHEncAriaEmail.encrypt("01012345678") + " 15881234 07 KTF", log.get("thanks"));
	}

	@Test
	void mmsMoIsStoredWithItsTextAndItsImageEncryptedOnDisk() throws Exception {
		Path image = Paths.get("../../002_priralio/home/mmsfile/sample.jpg").toAbsolutePath();
		mms.push("01012345678|15881234|photo|look at this|" + image);
		waitFor(() -> count(st, "SELECT COUNT(*) FROM MMS_MO") == 1, 60);

		Map<String, String> mo = rows(st, "SELECT MONUMBER, SENDER, SUBJECT, MESSAGE, STATUS, CONTENT_COUNT, CONTENT1_EXT FROM MMS_MO");
		assertEquals("01012345678 photo look at this I 1 jpg", mo.get("15881234"));
		Path file;
		try (ResultSet rs = st.executeQuery("SELECT CONTENT1_PATH, CONTENT1_SIZE FROM MMS_MO")) {
			assertTrue(rs.next());
			file = Paths.get(rs.getString(1));
			assertTrue(file.startsWith(home.resolve("mmsmofile")), file.toString());
			assertEquals(Files.size(file), rs.getLong(2));
		}
		// 평문 그대로 저장되었다면 복호화가 실패한다
		LGUSecurity security = new LGUSecurity();
		assertTrue(security.initialize(home.resolve("conf/Security.conf").toString()));
		assertArrayEquals(Files.readAllBytes(image), security.decrypt(Files.readAllBytes(file)));
	}

	/** 첫 컬럼 -> 나머지 컬럼을 공백으로 이은 것 */
	static Map<String, String> rows(Statement st, String sql) throws Exception {
		Map<String, String> rows = new HashMap<String, String>();
		try (ResultSet rs = st.executeQuery(sql)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 2; i <= n; i++) {
					sb.append(i > 2 ? " " : "").append(rs.getString(i));
				}
				rows.put(rs.getString(1), sb.toString());
			}
		}
		return rows;
	}
}
