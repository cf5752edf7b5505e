package priralio.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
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
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import priralio.common.api.infobank.simRelay;
import priralio.common.api.kskyb.simSMS;

/**
 * SMS 발송 job: XMain 한 번에 테이블 두 벌, 1 번은 KskyB(simSMS), 2 번은 Infobank(simRelay) 시뮬레이터로 보낸다.
 * 각 3 건이 결과 코드와 통신사를 codemap / convert.xml 대로 받아 로그 테이블에 들어오는지 확인한다. 빈 전화번호는 "22".
 */
class XMainSmsVendorTest {

	@Test
	void rowsGoThroughKskyBAndInfobankSimulatorsToLogTables() throws Exception {
		int kskyb = freePort(), infobank = freePort();
		Path home = Paths.get("target/xmain-vendor-home").toAbsolutePath();
		XMainSmsTest.copyConf(Paths.get("home/conf"), home.resolve("conf"));
		Path config = home.resolve("conf/config.xml");
		String xml = new String(Files.readAllBytes(config), StandardCharsets.UTF_8)
				.replaceFirst("<session [^>]*/>",
						"<session classId=\"KskyB\" table=\"1\" id=\"kskyb\" password=\"testpw\" ip=\"127.0.0.1\" port=\"" + kskyb + "\" cps=\"100\" ratio=\"1\"/>"
						+ "<session classId=\"Infobank\" table=\"2\" id=\"infobank\" password=\"testpw\" ip=\"127.0.0.1\" port=\"" + infobank + "\" cps=\"100\" ratio=\"1\"/>")
				.replaceFirst("</tables>", "<table sequence=\"2\"><send>SC_TRAN2</send><log>SC_LOG2</log><logType>single</logType></table></tables>")
				.replace("3306/priralio<", "3306/" + XMainSmsTest.DB + "<")
				.replace("<service name=\"mms\" mt=\"Y\"", "<service name=\"mms\" mt=\"N\"");
		Files.write(config, xml.getBytes(StandardCharsets.UTF_8));

		try (Connection db = DriverManager.getConnection(XMainSmsTest.DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			for (String t : new String[] { "SC_TRAN", "SC_LOG", "SC_TRAN2", "SC_LOG2" }) {
				st.execute("DROP TABLE IF EXISTS " + t);
			}
			Process sim1 = start(home, "kskyb.out", simSMS.class.getName(), "-port:" + kskyb, "-submitack_sleep:0");
			Process sim2 = start(home, "infobank.out", simRelay.class.getName(), "-port:" + infobank, "-submitack_sleep:0");
			Process agent = start(home, "agent.out", "-Dprocess_id=xtest", "-Dconfig=" + config, XMain.class.getName());
			try {
				waitFor(() -> count(st, "SHOW TABLES LIKE 'SC_LOG2'") == 1 && count(st, "SHOW TABLES LIKE 'SC_TRAN'") == 1, 60);
				for (String t : new String[] { "SC_TRAN", "SC_TRAN2" }) {
					st.execute("INSERT INTO " + t + " (TR_PHONE, TR_CALLBACK, TR_MSG) VALUES ('01012345678', '0212345678', 'hello'), "
							+ "('01098765432', '0212345678', 'world'), ('', '0212345678', 'nobody')");
				}
				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_LOG") == 3 && count(st, "SELECT COUNT(*) FROM SC_LOG2") == 3, 90);

				// 시뮬레이터는 결과 코드와 통신사를 차례로 돌린다: KskyB 00, 04 / 011, 019, Infobank 1000, 2005 / 10001, 10002
				assertEquals("06 SKT, 20 LGT, 22 NUL", rows(st, "SC_LOG", "KskyB", "kskyb"));
				assertEquals("06 SKT, 20 KTF, 22 NUL", rows(st, "SC_LOG2", "Infobank", "infobank"));
				assertEquals(0, count(st, "SELECT COUNT(*) FROM SC_TRAN") + count(st, "SELECT COUNT(*) FROM SC_TRAN2"));

				Files.delete(home.resolve("data/xtest.alive"));
				assertTrue(agent.waitFor(90, TimeUnit.SECONDS), "agent did not stop");
			} finally {
				agent.destroyForcibly();
				sim1.destroyForcibly();
				sim2.destroyForcibly();
			}
		}
	}

	/** 결과 코드와 통신사, 코드 순. 모든 줄이 완료(2)이고 그 세션을 거쳤는지도 본다 */
	static String rows(Statement st, String table, String classId, String routeId) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (ResultSet rs = st.executeQuery("SELECT TR_RSLTSTAT, TR_NET, TR_SENDSTAT, TR_CLASSID, TR_ROUTEID FROM " + table + " ORDER BY TR_RSLTSTAT")) {
			while (rs.next()) {
				assertEquals("2 " + classId + " " + routeId, rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5));
				sb.append(sb.length() > 0 ? ", " : "").append(rs.getString(1)).append(' ').append(rs.getString(2));
			}
		}
		return sb.toString();
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** 시뮬레이터는 작업 디렉터리에 로그를 쓰므로 home 에서 띄운다 */
	static Process start(Path home, String out, String... args) throws Exception {
		String[] cmd = new String[args.length + 3];
		cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 3, args.length);
		return new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve(out).toFile()).start();
	}
}
