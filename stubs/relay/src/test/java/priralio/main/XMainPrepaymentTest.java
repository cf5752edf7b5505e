package priralio.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priralio.main.XMainSmsTest.DB_URL;
import static priralio.main.XMainSmsTest.agentLog;
import static priralio.main.XMainSmsTest.count;
import static priralio.main.XMainSmsTest.home;
import static priralio.main.XMainSmsTest.waitFor;
import static priralio.main.XMainSmsTest.xmain;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.relay.JsRelay;

/**
 * 선불(JS) 모드 job: &lt;prepayment&gt;Y 인 XMain 이 JSMain 으로 LG U+ 선불 릴레이(stand-in)에 붙는다.
 * 시험이 SMS 계정에 2건, MMS 계정에 1건을 충전하면 SMS 두 행과 파일 붙은 MMS 한 행은 리포트 코드와 함께 로그 테이블에
 * 들어가고, 세 번째 SMS 행은 4900 (건수 부족) 을 받아 보내지지 않고 발송 테이블에 남는다.
 */
class XMainPrepaymentTest {

	@Test
	void paidRowsReachTheLogTablesAndAnUnpaidRowWaits() throws Exception {
		JsRelay relay = new JsRelay();
		ServerSocket server = relay.start(0);
		relay.addCount("testid", 2);
		relay.addCount("mmsid", 1);

		Path home = home("xmain-js-home", xml -> xml.replace("<common>", "<common><prepayment>Y</prepayment>")
				.replaceAll("port=\"170\\d\\d\"", "port=\"" + server.getLocalPort() + "\""));

		try (Connection db = DriverManager.getConnection(DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			st.execute("DROP TABLE IF EXISTS SC_TRAN, SC_LOG, MMS_MSG, MMS_LOG");

			Process agent = xmain(home, "jstest");
			try {
				waitFor(() -> count(st, "SHOW TABLES LIKE 'MMS_LOG'") == 1, 60);
				st.execute("INSERT INTO SC_TRAN (TR_PHONE, TR_CALLBACK, TR_MSG) VALUES ('01011112222', '0212345678', 'one'), "
						+ "('01033334444', '0212345678', 'two'), ('01055556666', '0212345678', 'three')");
				st.execute("INSERT INTO MMS_MSG (PHONE, SUBJECT, FILE_CNT, FILE_PATH1, CALLBACK, MSG) VALUES "
						+ "('01098765432', 'image', 1, 'sample.jpg', '0212345678', 'hello')");
				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_LOG") == 2 && count(st, "SELECT COUNT(*) FROM SC_TRAN") == 1
						&& count(st, "SELECT COUNT(*) FROM MMS_LOG") == 1 && count(st, "SELECT COUNT(*) FROM MMS_MSG") == 0, 90);

				// 릴레이는 SMS 리포트를 06, 07, ... MMS 는 1000, ... 통신사는 SKT, KTF, ... 순서로 준다
				assertEquals("06 SKT 2", row(st, "SELECT TR_RSLTSTAT, TR_NET, TR_SENDSTAT FROM SC_LOG WHERE TR_MSG = 'one'"));
				assertEquals("07 KTF 2", row(st, "SELECT TR_RSLTSTAT, TR_NET, TR_SENDSTAT FROM SC_LOG WHERE TR_MSG = 'two'"));
				assertEquals("1000 SKT 1", row(st, "SELECT RSLT, TELCOINFO, FILE_CNT_REAL FROM MMS_LOG WHERE SUBJECT = 'image'"));
				// 건수가 없는 세 번째는 4900 (19) 을 받고 보내지지 않은 채 기다린다
				String three = row(st, "SELECT TR_NUM, TR_SENDSTAT FROM SC_TRAN WHERE TR_MSG = 'three'");
				assertTrue(three.endsWith(" 0"), three);
				String k = three.split(" ")[0];
				waitFor(() -> agentLog(home, "sms_").contains("insufficient count U=[testid] K=[" + k + "] R=[19] C=[0]"), 30);

				Files.delete(home.resolve("data/jstest.alive"));
				assertTrue(agent.waitFor(60, TimeUnit.SECONDS), "agent did not stop");
			} finally {
				agent.destroyForcibly();
				server.close();
			}
		}
	}

	static String row(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			StringBuilder b = new StringBuilder();
			if (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					b.append(i > 1 ? " " : "").append(rs.getString(i));
				}
			}
			return b.toString();
		}
	}

}
