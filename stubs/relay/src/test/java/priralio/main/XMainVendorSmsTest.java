package priralio.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static priralio.main.XMainSmsTest.DB;
import static priralio.main.XMainSmsTest.DB_URL;
import static priralio.main.XMainSmsTest.copyConf;
import static priralio.main.XMainSmsTest.count;
import static priralio.main.XMainSmsTest.waitFor;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.relay.ArreoV2Relay;
import stubs.relay.ArreoV3Relay;
import stubs.relay.SknSmsRelay;
import stubs.relay.XroshotRelay;

/**
 * SMS 발송 job 을 SKN, Xroshot, ARREOV2, ARREOV3 로: XMain 하나에 테이블 세트 넷 (업체마다 하나) 을 주고, 각 send 테이블에
 * 넣은 3 건이 그 업체의 stand-in 을 거쳐 리포트 코드 (codemap 을 거친) 와 통신사와 함께 log 테이블에 들어오는지 본다.
 * 빈 전화번호는 "22".
 */
class XMainVendorSmsTest {

	static final String[] VENDORS = { "SKN", "Xroshot", "ARREOV2", "ARREOV3" };

	@Test
	void rowsGoThroughEachVendorStandInToItsLogTable() throws Exception {
		List<ServerSocket> relays = new ArrayList<ServerSocket>();
		relays.add(new SknSmsRelay().start(0));
		relays.add(new XroshotRelay().start(0));
		relays.add(new ArreoV2Relay().start(0));
		relays.add(new ArreoV3Relay().start(0));

		// 세션과 테이블 세트를 업체마다 하나씩 (Xroshot 의 id 는 conf/sms/pem/testid.cert 의 것)
		StringBuilder sessions = new StringBuilder();
		StringBuilder tables = new StringBuilder("<tables>");
		for (int i = 0; i < VENDORS.length; i++) {
			String id = i == 1 ? "testid" : VENDORS[i].toLowerCase() + "id";
			sessions.append(String.format("<session classId=\"%s\" table=\"%d\" id=\"%s\" password=\"%spw\" ip=\"127.0.0.1\""
					+ " port=\"%d\" cps=\"100\" ratio=\"1\"/>", VENDORS[i], i + 1, id, id, relays.get(i).getLocalPort()));
			tables.append(String.format("<table sequence=\"%d\"><send>SC_TRAN_%s</send><log>SC_LOG_%s</log>"
					+ "<logType>single</logType></table>", i + 1, VENDORS[i], VENDORS[i]));
		}
		Path home = Paths.get("target/xmain-vendors-home").toAbsolutePath();
		copyConf(Paths.get("../../002_priralio/home/conf"), home.resolve("conf"));
		Path config = home.resolve("conf/config.xml");
		String xml = new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
				.replaceFirst("<session classId=\"LGU\"[^>]*/>", sessions.toString())
				.replaceFirst("(?s)<tables>.*?</tables>", tables.append("</tables>").toString())
				.replace("3306/priralio<", "3306/" + DB + "<")
				.replace("<service name=\"mms\" mt=\"Y\"", "<service name=\"mms\" mt=\"N\"");
		Files.write(config, xml.getBytes(StandardCharsets.UTF_8));

		try (Connection db = DriverManager.getConnection(DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			for (String v : VENDORS) {
				st.execute("DROP TABLE IF EXISTS SC_TRAN_" + v);
				st.execute("DROP TABLE IF EXISTS SC_LOG_" + v);
			}
			String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
			Process agent = new ProcessBuilder(java, "-Dprocess_id=vtest", "-Dconfig=" + config,
					"-cp", System.getProperty("java.class.path"), XMain.class.getName())
					.redirectErrorStream(true).redirectOutput(home.resolve("agent.out").toFile()).start();
			try {
				for (String v : VENDORS) {
					waitFor(() -> count(st, "SHOW TABLES LIKE 'SC_LOG_" + v + "'") == 1, 60);
					st.execute("INSERT INTO SC_TRAN_" + v + " (TR_PHONE, TR_CALLBACK, TR_MSG) VALUES "
							+ "('01012345678', '0212345678', 'hello'), ('01098765432', '0212345678', 'world'), "
							+ "('', '0212345678', 'nobody')");
				}
				for (String v : VENDORS) {
					waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_LOG_" + v) == 3, 90);
				}

				// 각 stand-in 의 첫 두 리포트 (코드는 codemap 을 거쳐) 와 빈 전화번호의 22: 코드/통신사
				assertEquals("[06/SKT, 22/NUL, 400/KTF]", results(st, "SKN"));
				assertEquals("[06/SKT, 1/KTF, 22/NUL]", results(st, "Xroshot"));
				assertEquals("[06/, 10/, 22/NUL]", results(st, "ARREOV2"));
				assertEquals("[06/SKT, 10/KTF, 22/NUL]", results(st, "ARREOV3"));
			} finally {
				agent.destroyForcibly();
				for (ServerSocket relay : relays) {
					relay.close();
				}
			}
		}
	}

	/** log 테이블의 "코드/통신사" 를 정렬해서 (class id 도 확인한다) */
	static String results(Statement st, String vendor) throws Exception {
		List<String> results = new ArrayList<String>();
		try (ResultSet rs = st.executeQuery("SELECT TR_RSLTSTAT, TR_NET, TR_SENDSTAT, TR_CLASSID FROM SC_LOG_" + vendor)) {
			while (rs.next()) {
				results.add(rs.getString(1) + "/" + rs.getString(2));
				assertEquals("2", rs.getString(3));
				assertEquals(vendor, rs.getString(4));
			}
		}
		Collections.sort(results);
		return results.toString();
	}
}
