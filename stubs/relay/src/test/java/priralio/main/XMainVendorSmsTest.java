package priralio.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import priralio.common.api.infobank.simRelay;
import priralio.common.api.kskyb.simSMS;

import stubs.relay.ArreoV2Relay;
import stubs.relay.ArreoV3Relay;
import stubs.relay.SknSmsRelay;
import stubs.relay.XroshotRelay;

/**
 * SMS 발송 job 을 SKN, Xroshot, ARREOV2, ARREOV3 (stand-in) 와 KskyB, Infobank (코드의 시뮬레이터 simSMS, simRelay) 로:
 * XMain 하나에 테이블 세트 여섯 (업체마다 하나) 을 주고, 각 send 테이블에 넣은 3 건이 그 업체의 릴레이를 거쳐 리포트 코드
 * (codemap / convert.xml 을 거친) 와 통신사와 함께 log 테이블에 들어오는지 본다. 빈 전화번호는 "22".
 * Xroshot, Infobank 은 하이픈 넣은 번호의 같은 메시지를 중복으로 막는지도 본다.
 */
class XMainVendorSmsTest {

	static final String[] VENDORS = { "SKN", "Xroshot", "ARREOV2", "ARREOV3", "KskyB", "Infobank" };

	@Test
	void rowsGoThroughEachVendorRelayToItsLogTable() throws Exception {
		List<ServerSocket> relays = new ArrayList<ServerSocket>();
		relays.add(new SknSmsRelay().start(0));
		relays.add(new XroshotRelay().start(0));
		relays.add(new ArreoV2Relay().start(0));
		relays.add(new ArreoV3Relay().start(0));
		int[] ports = { relays.get(0).getLocalPort(), relays.get(1).getLocalPort(), relays.get(2).getLocalPort(),
				relays.get(3).getLocalPort(), freePort(), freePort() };

		// 세션과 테이블 세트를 업체마다 하나씩 (Xroshot 의 id 는 conf/sms/pem/testid.cert 의 것)
		StringBuilder sessions = new StringBuilder();
		StringBuilder tables = new StringBuilder("<tables>");
		for (int i = 0; i < VENDORS.length; i++) {
			sessions.append(String.format("<session classId=\"%s\" table=\"%d\" id=\"%s\" password=\"%spw\" ip=\"127.0.0.1\""
					+ " port=\"%d\" cps=\"100\" ratio=\"1\"/>", VENDORS[i], i + 1, id(i), id(i), ports[i]));
			tables.append(String.format("<table sequence=\"%d\"><send>SC_TRAN_%s</send><log>SC_LOG_%s</log>"
					+ "<logType>single</logType></table>", i + 1, VENDORS[i], VENDORS[i]));
		}
		Path home = home("xmain-vendors-home", xml -> off(xml, "mms").replace("<dupSecond>0<", "<dupSecond>60<")
				.replaceFirst("<session classId=\"LGU\"[^>]*/>", sessions.toString()).replaceFirst("(?s)<tables>.*?</tables>", tables + "</tables>"));

		try (Connection db = DriverManager.getConnection(DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			for (String v : VENDORS) {
				st.execute("DROP TABLE IF EXISTS SC_TRAN_" + v + ", SC_LOG_" + v);
			}
			// 코드의 시뮬레이터는 로그 파일을 작업 폴더에 쓰므로 home 에서 띄운다
			Process kskyb = java(home, home.resolve("kskyb.out"), simSMS.class.getName(), "-port:" + ports[4], "-submitack_sleep:0");
			Process infobank = java(home, home.resolve("infobank.out"), simRelay.class.getName(), "-port:" + ports[5], "-submitack_sleep:0");
			Process agent = xmain(home, "vtest");
			try {
				for (String v : VENDORS) {
					waitFor(() -> count(st, "SHOW TABLES LIKE 'SC_LOG_" + v + "'") == 1, 60);
					st.execute("INSERT INTO SC_TRAN_" + v + " (TR_PHONE, TR_CALLBACK, TR_MSG) VALUES "
							+ "('01012345678', '0212345678', 'hello'), ('01098765432', '0212345678', 'world'), "
							+ "('', '0212345678', 'nobody')");
				}
				for (String v : VENDORS) {
					waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_LOG_" + v) == 3 && count(st, "SELECT COUNT(*) FROM SC_TRAN_" + v) == 0, 90);
				}

				// 각 릴레이의 첫 두 리포트 (코드는 codemap 을 거쳐) 와 빈 전화번호의 22: 코드/통신사
				// (시뮬레이터는 결과 코드와 통신사를 차례로 돌린다: KskyB 00, 04 / 011, 019, Infobank 1000, 2005 / 10001, 10002)
				assertEquals("[06/SKT, 22/NUL, 400/KTF]", results(st, 0));
				assertEquals("[06/SKT, 1/KTF, 22/NUL]", results(st, 1));
				assertEquals("[06/, 10/, 22/NUL]", results(st, 2));
				assertEquals("[06/SKT, 10/KTF, 22/NUL]", results(st, 3));
				assertEquals("[06/SKT, 20/LGT, 22/NUL]", results(st, 4));
				assertEquals("[06/SKT, 20/KTF, 22/NUL]", results(st, 5));

				// 중복 (dupSecond 60): 하이픈 넣은 번호로 같은 메시지를 다시 넣으면 나가지 않고 중복 코드 (codemap 을 거친) 로 끝난다
				for (String[] v : new String[][] { { "Xroshot", "99" }, { "Infobank", "03" } }) {
					for (int n = 4; n <= 5; n++) {
						st.execute("INSERT INTO SC_TRAN_" + v[0] + " (TR_PHONE, TR_CALLBACK, TR_MSG) VALUES ('010-5555-0000', '0212345678', 'twice')");
						int logged = n;
						waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_LOG_" + v[0]) == logged, 60);
					}
					assertEquals(1, count(st, "SELECT COUNT(*) FROM SC_LOG_" + v[0] + " WHERE TR_PHONE = '010-5555-0000' AND TR_RSLTSTAT = '"
							+ v[1] + "' AND TR_NET = 'NUL'"));
				}

				Files.delete(home.resolve("data/vtest.alive"));
				assertTrue(agent.waitFor(90, TimeUnit.SECONDS), "agent did not stop");
			} finally {
				agent.destroyForcibly();
				kskyb.destroyForcibly();
				infobank.destroyForcibly();
				for (ServerSocket relay : relays) {
					relay.close();
				}
			}
		}
	}

	/** 업체 i 의 세션 id (Xroshot 은 인증서의 것) */
	static String id(int i) {
		return i == 1 ? "testid" : VENDORS[i].toLowerCase() + "id";
	}

	/**
	 * 업체 i 의 log 테이블의 "코드/통신사" 를 정렬해서. 모든 줄이 완료 (2) 이고 그 업체의 세션을 거쳤는지도 본다
	 * (route id: ARREOV3 의 Sender 는 세션 id 가 아니라 비밀번호를 적는다)
	 */
	static String results(Statement st, int i) throws Exception {
		List<String> results = new ArrayList<String>();
		try (ResultSet rs = st.executeQuery("SELECT TR_RSLTSTAT, TR_NET, TR_SENDSTAT, TR_CLASSID, TR_ROUTEID FROM SC_LOG_" + VENDORS[i])) {
			while (rs.next()) {
				results.add(rs.getString(1) + "/" + rs.getString(2));
				assertEquals("2 " + VENDORS[i] + " " + (i == 3 ? rs.getString(5) : id(i)), rs.getString(3) + " " + rs.getString(4) + " "
						+ rs.getString(5));
			}
		}
		Collections.sort(results);
		return results.toString();
	}
}
