package priralio.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static priralio.main.XMainMmsTest.insert;
import static priralio.main.XMainMmsTest.rows;
import static priralio.main.XMainSmsTest.DB_URL;
import static priralio.main.XMainSmsTest.agentLog;
import static priralio.main.XMainSmsTest.count;
import static priralio.main.XMainSmsTest.freePort;
import static priralio.main.XMainSmsTest.home;
import static priralio.main.XMainSmsTest.java;
import static priralio.main.XMainSmsTest.off;
import static priralio.main.XMainSmsTest.waitFor;
import static priralio.main.XMainSmsTest.xmain;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;

import priralio.common.api.infobank.simRelay;

import stubs.relay.ArreoMmsRelay;
import stubs.relay.SknSmsRelay;
import stubs.relay.XroshotRelay;

import com.sun.net.httpserver.HttpServer;

/**
 * MMS 발송 job 을 Infobank, SKN, Xroshot, ARREO 로: XMain 하나에 mms 테이블 세트 넷 (업체마다 하나) 을 주고, 각 send 테이블에
 * 넣은 문자 MMS, 이미지 MMS, 잘못된 행이 그 업체의 릴레이 (Infobank 는 코드의 simRelay) 를 거쳐 리포트 코드 (codemap 을 거친)
 * 와 통신사와 함께 log 테이블에 들어오는지 본다. Xroshot 의 파일 서버는 업로드 URL 에 포트가 없어 80 에서 받는다.
 */
class XMainMmsVendorTest {

	static final String[] VENDORS = { "Infobank", "SKN", "Xroshot", "ARREO" };

	@Test
	void rowsGoThroughEachVendorRelayToItsLogTable() throws Exception {
		int infobank = freePort();
		ServerSocket skn = new SknSmsRelay().start(0);
		XroshotRelay xroshot_relay = new XroshotRelay();
		ServerSocket xroshot = xroshot_relay.start(0);
		HttpServer file_host = xroshot_relay.startFileHost(80);
		ServerSocket arreo = new ArreoMmsRelay().start(0);
		int[] ports = { infobank, skn.getLocalPort(), xroshot.getLocalPort(), arreo.getLocalPort() };

		// 세션과 테이블 세트를 업체마다 하나씩 (Xroshot 의 id 는 conf/mms/pem/mmsid.cert 의 것)
		StringBuilder sessions = new StringBuilder();
		StringBuilder tables = new StringBuilder("<tables>");
		for (int i = 0; i < VENDORS.length; i++) {
			String v = VENDORS[i].toUpperCase();
			sessions.append(String.format("<session classId=\"%s\" table=\"%d\" id=\"%s\" password=\"mmspw\" ip=\"127.0.0.1\""
					+ " port=\"%d\" cps=\"100\" ratio=\"1\"/>", VENDORS[i], i + 1, i == 2 ? "mmsid" : v.toLowerCase(), ports[i]));
			tables.append(String.format("<table sequence=\"%d\"><send>MMS_MSG_%s</send><log>MMS_LOG_%s</log>"
					+ "<logType>single</logType></table>", i + 1, v, v));
		}
		Path home = home("xmain-mms-vendors-home", xml -> off(xml, "sms")
				.replaceFirst("(?s)(<service name=\"mms\".*?<sessions>).*?(<alarm>)", "$1" + sessions + "$2")
				.replaceFirst("(?s)(<service name=\"mms\".*?)<tables>.*?</tables>", "$1" + tables + "</tables>")
				.replace("<common>", "<common><xroshotTcsmsgIp>127.0.0.1</xroshotTcsmsgIp>"));

		try (Connection db = DriverManager.getConnection(DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			for (String v : VENDORS) {
				st.execute("DROP TABLE IF EXISTS MMS_MSG_" + v.toUpperCase() + ", MMS_LOG_" + v.toUpperCase());
			}
			// Infobank 는 코드의 시뮬레이터 (결과 순번이 static 이고 로그 파일을 작업 폴더에 쓴다)
			Process sim = java(home, home.resolve("infobank.out"), simRelay.class.getName(), "-port:" + infobank, "-submitack_sleep:0");
			Process agent = xmain(home, "mvtest");
			try {
				waitFor(() -> count(st, "SHOW TABLES LIKE 'MMS_LOG_ARREO'") == 1, 60);
				// 잘못된 행: 빈 전화번호 (9002) 또는 filePath 에 없는 파일 (9007)
				insert(st, "MMS_MSG_INFOBANK", "'', 'nobody', 0, NULL");
				insert(st, "MMS_MSG_SKN", "'01055556666', 'lost', 1, 'missing.jpg'");
				insert(st, "MMS_MSG_XROSHOT", "'', 'nobody', 0, NULL");
				insert(st, "MMS_MSG_ARREO", "'01055556666', 'lost', 1, 'missing.jpg'");
				for (String v : VENDORS) {
					insert(st, "MMS_MSG_" + v.toUpperCase(), "'01012345678', 'text', 0, NULL");
					insert(st, "MMS_MSG_" + v.toUpperCase(), "'01098765432', 'image', 1, 'sample.jpg'");
				}
				for (String v : VENDORS) {
					waitFor(() -> count(st, "SELECT COUNT(*) FROM MMS_LOG_" + v.toUpperCase()) == 3
							&& count(st, "SELECT COUNT(*) FROM MMS_MSG_" + v.toUpperCase()) == 0, 90);
				}

				// 각 릴레이의 첫 두 리포트 (SKN 100 과 Xroshot 0 은 codemap 으로 1000) 와 잘못된 행의 코드: 코드 통신사 FILE_CNT_REAL
				assertEquals(Map.of("text", "1000 SKT 0", "image", "2005 KTF 1", "nobody", "9002 NUL 0"),
						rows(st, "MMS_LOG_INFOBANK", "Infobank"));
				assertEquals(Map.of("text", "1000 SKT 0", "image", "400 KTF 1", "lost", "9007 NUL 0"), rows(st, "MMS_LOG_SKN", "SKN"));
				assertEquals(Map.of("text", "1000 SKT 0", "image", "1 KTF 1", "nobody", "9002 NUL 0"),
						rows(st, "MMS_LOG_XROSHOT", "Xroshot"));
				assertEquals(Map.of("text", "1000 SKT 0", "image", "2005 KTF 1", "lost", "9007 NUL 0"), rows(st, "MMS_LOG_ARREO", "ARREO"));
				// Xroshot 이 보낸 두 행마다 DLV 줄 (전송 전 결과 이동에서 예외가 나면 찍히지 않는다)
				assertEquals(3, agentLog(home, "mms_").split("DLV U=\\[mmsid\\]", -1).length);
				// 이미지의 res_storage, res_finish_upload 는 리시버 쓰레드가 버리지 않고 전송 쓰레드에 넘긴다
				assertFalse(agentLog(home, "sys_").contains("undefind type xml"), "Xroshot 응답을 리시버 쓰레드가 버렸다");
			} finally {
				agent.destroyForcibly();
				sim.destroyForcibly();
				skn.close();
				xroshot.close();
				arreo.close();
				file_host.stop(0);
			}
		}
	}
}
