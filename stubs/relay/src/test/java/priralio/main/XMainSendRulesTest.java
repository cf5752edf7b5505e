package priralio.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priralio.main.XMainSmsTest.DB_URL;
import static priralio.main.XMainSmsTest.count;
import static priralio.main.XMainSmsTest.freePort;
import static priralio.main.XMainSmsTest.home;
import static priralio.main.XMainSmsTest.simSmsRelay;
import static priralio.main.XMainSmsTest.waitFor;
import static priralio.main.XMainSmsTest.xmain;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import priralio.common.conf.ConfigInfo;
import priralio.common.util.AgentOperator;

import stubs.relay.LguMmsRelay;

import yoyozo.config.xml.Config;
import yoyozo.mybatis.MybatisDBPool;

/**
 * 발송 규칙: XMain 한 번으로 SMS (SimSMSRelay; 세트 1 월별 로그, 세트 2 logType unuse) 와 MMS (LguMmsRelay, 월별 로그) 에
 * 스팸, 회신번호 사전등록, 중복, 재전송, 발송 시간대, 예약, 시간 초과, 만료를 건다.
 * 오늘 요일의 시간대는 20 초 뒤 이후의 첫 분에 열리고 (요일 "0" 은 하루 종일), 그 전에는 모든 행이 기다린다.
 */
class XMainSendRulesTest {

	/** 키, 요청 시각, 상태 (S = 제출됨), 수신번호, 회신번호, 메시지 */
	static final String[][] ROWS = {
			{ "1", "NOW()", "0", "01011110001", "0212345678", "hello" },
			{ "2", "NOW()", "0", "01011110001", "0212345678", "hello" }, // 중복
			{ "3", "NOW()", "0", "01099990001", "0212345678", "spam" }, // 스팸 번호 (SEQ 10000)
			{ "4", "NOW()", "0", "01011110002", "0299999999", "pcb" }, // 등록 안 된 회신번호
			{ "5", "NOW() - INTERVAL 2 HOUR", "0", "01011110003", "0212345678", "old" }, // submitTimeout 1 시간
			{ "6", "NOW()", "0", "01011110004", "0212345678", "second" },
			{ "7", "LATER", "0", "01011110001", "0212345678", "hello" }, // 예약 (열린 뒤 15 초): dupSecond 5 가 지났다
			{ "8", "NOW() - INTERVAL 100 HOUR", "S", "01011110005", "0212345678", "no report" } }; // expireTime 지남

	@Test
	void eachRuleGivesItsCodeAndTheOtherRowsGoOutWhenTheWindowOpens() throws Exception {
		int sms_port = freePort();
		ServerSocket mms = new LguMmsRelay().start(0);

		long open = ((System.currentTimeMillis() + 20000) / 60000 + 1) * 60000;
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		Path home = home("xmain-rules-home", xml -> xml.replace("port=\"17001\"", "port=\"" + sms_port + "\"")
				.replace("port=\"17002\"", "port=\"" + mms.getLocalPort() + "\"")
				.replaceAll("\\s*<session classId=\"(LGU2|KskyB)\"[^>]*>", "")
				.replaceAll("(?s)\\s*<table sequence=\"[23]\">.*?</table>", "")
				.replace("<logType>single<", "<logType>month<")
				.replace("mo=\"N\">", "mo=\"N\"><spamFilter>Y</spamFilter><pcbFilter>Y</pcbFilter><resend>Y</resend>")
				.replaceFirst("<alarm>", "<session classId=\"LGU\" table=\"2\" id=\"testid2\" password=\"testpw\" ip=\"127.0.0.1\" port=\""
						+ sms_port + "\" cps=\"100\" ratio=\"1\"/><alarm>")
				.replaceFirst("</tables>", "<table sequence=\"2\"><send>SC_TRAN_U</send><logType>unuse</logType></table></tables>")
				.replace("<dupSecond>0<", "<submitTimeout>1</submitTimeout><dupSecond>5<")
				.replace("</sendTimes>", "<sendTime dayOfWeek=\"" + Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + "\"><startTime>"
						+ hhmm.format(open) + "</startTime><endTime>" + hhmm.format(open + 7200000) + "</endTime></sendTime></sendTimes>"));
		Path config = home.resolve("conf/config.xml");

		try (Connection db = DriverManager.getConnection(DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			for (String t : tables(st, "SC\\_LOG\\_2%", "MMS\\_LOG\\_2%")) {
				st.execute("DROP TABLE " + t);
			}
			st.execute("DROP TABLE IF EXISTS SC_TRAN, SC_TRAN_U, SC_SPAM, SC_PCB, SC_RESEND, MMS_MSG, MMS_RESEND");

			// 에이전트의 시작 점검 (AgentOperator) 으로 테이블을 먼저 만든다: 응답 없는 행이 Carer 의 첫 만료 점검 때 있도록
			assertTrue(ConfigInfo.initialize(config.toString(), "rules") >= 0);
			assertTrue(Config.addConfig(config.toString()) >= 0);
			assertTrue(ConfigInfo.reload());
			assertTrue(MybatisDBPool.addDataSourceInfo(ConfigInfo.DB_DRIVER, ConfigInfo.DB_URL, ConfigInfo.DB_USER, ConfigInfo.DB_PASS,
					ConfigInfo.DB_MAX_ACTIVE, ConfigInfo.DB_MAX_IDLE, ConfigInfo.DB_VALIDATION_QUERY, "/priralio/repository/mybatis.xml", false) >= 0);
			assertTrue(XMain.checkMapperFile(false) >= 0);
			assertTrue(new AgentOperator().checkEnvironments());

			String later = "FROM_UNIXTIME(" + (open / 1000 + 15) + ")";
			for (String[] r : ROWS) {
				String v = "(" + r[0] + ", " + r[1].replace("LATER", later) + ", '%s', '" + r[3] + "', '" + r[4] + "', '" + r[5] + "')";
				st.execute("INSERT INTO SC_TRAN (TR_NUM, TR_SENDDATE, TR_SENDSTAT, TR_PHONE, TR_CALLBACK, TR_MSG) VALUES "
						+ String.format(v, r[2].replace("S", "1")));
				st.execute("INSERT INTO MMS_MSG (MSGKEY, REQDATE, STATUS, PHONE, CALLBACK, MSG) VALUES " + String.format(v, r[2].replace("S", "2")));
			}
			st.execute("INSERT INTO SC_TRAN_U (TR_NUM, TR_PHONE, TR_CALLBACK, TR_MSG) VALUES (101, '01011110006', '0212345678', 'unuse')");
			st.execute("INSERT INTO SC_SPAM (SEQ, TR_PHONE) VALUES (10000, '01099990001')");
			st.execute("INSERT INTO SC_PCB (SEQ, TR_PHONE) VALUES (10000, '0212345678')");

			// 결과 코드 순환이 JVM 마다이므로 릴레이는 따로 띄운다
			Process relay = simSmsRelay(home, sms_port);
			Process agent = xmain(home, "rules");
			try {
				// 만료는 시간대와 상관없다. 나머지는 시간대가 열릴 때까지 기다린다
				waitFor(() -> logged(st, "SC_LOG", "TR_NUM = 8") + logged(st, "MMS_LOG", "MSGKEY = 8") == 2, 60);
				Thread.sleep(Math.max(0, open - 3000 - System.currentTimeMillis()));
				assertEquals(7, count(st, "SELECT COUNT(*) FROM SC_TRAN WHERE TR_SENDSTAT = '0'"));
				assertEquals(7, count(st, "SELECT COUNT(*) FROM MMS_MSG WHERE STATUS = '0'"));
				assertEquals(1, count(st, "SELECT COUNT(*) FROM SC_TRAN_U WHERE TR_SENDSTAT = '0'"));

				waitFor(() -> count(st, "SELECT COUNT(*) FROM SC_TRAN") + count(st, "SELECT COUNT(*) FROM MMS_MSG") == 0
						&& logged(st, "SC_LOG", "1") + logged(st, "MMS_LOG", "1") == 16
						&& count(st, "SELECT COUNT(*) FROM SC_TRAN_U WHERE TR_SENDSTAT = '2'") == 1, 90);

				// "sent" = 통신사가 있다 (릴레이로 나갔다)
				Map<Integer, String[]> sms = results(st, "SC_LOG", "TR_NUM, DATE_FORMAT(TR_SENDDATE, '%Y%m'), TR_RSLTSTAT, TR_NET");
				try (ResultSet rs = st.executeQuery("SELECT TR_RSLTSTAT, TR_NET FROM SC_TRAN_U")) { // unuse: 발송 테이블에 남는다
					assertTrue(rs.next());
					sms.put(101, new String[] { rs.getString(1), rs.getString(2) });
				}
				assertEquals("{1=sent, 2=99, 3=93, 4=92, 5=11, 6=sent, 7=sent, 8=11, 101=sent}", summary(sms));
				assertResend(st, sms, "06", "SELECT TR_NUM, TR_RSLTSTAT, TR_NET FROM SC_RESEND");
				Map<Integer, String[]> mms_rows = results(st, "MMS_LOG", "MSGKEY, DATE_FORMAT(REQDATE, '%Y%m'), RSLT, TELCOINFO");
				assertEquals("{1=sent, 2=9009, 3=9003, 4=9012, 5=9011, 6=sent, 7=sent, 8=3002}", summary(mms_rows));
				assertResend(st, mms_rows, "1000", "SELECT MSGKEY, RSLT, TELCOINFO FROM MMS_RESEND");

				Files.delete(home.resolve("data/rules.alive"));
				assertTrue(agent.waitFor(60, TimeUnit.SECONDS), "agent did not stop");
			} finally {
				agent.destroyForcibly();
				relay.destroyForcibly();
			}
		}
	}

	static List<String> tables(Statement st, String... patterns) throws Exception {
		List<String> tables = new ArrayList<String>();
		for (String p : patterns) {
			try (ResultSet rs = st.executeQuery("SHOW TABLES LIKE '" + p + "'")) {
				while (rs.next()) {
					tables.add(rs.getString(1));
				}
			}
		}
		return tables;
	}

	/** 월별 로그 테이블 전부에서 조건에 맞는 행 수 */
	static int logged(Statement st, String log, String where) throws Exception {
		int n = 0;
		for (String t : tables(st, log + "\\_2%")) {
			n += count(st, "SELECT COUNT(*) FROM " + t + " WHERE " + where);
		}
		return n;
	}

	/** 키 -> {결과, 통신사}: 각 행은 요청 월의 로그 테이블 (LOG_yyyyMM) 에 있어야 한다 */
	static Map<Integer, String[]> results(Statement st, String log, String columns) throws Exception {
		Map<Integer, String[]> rows = new TreeMap<Integer, String[]>();
		for (String t : tables(st, log + "\\_2%")) {
			try (ResultSet rs = st.executeQuery("SELECT " + columns + " FROM " + t)) {
				while (rs.next()) {
					assertEquals(t.substring(log.length() + 1), rs.getString(2));
					rows.put(rs.getInt(1), new String[] { rs.getString(3), rs.getString(4) });
				}
			}
		}
		return rows;
	}

	static String summary(Map<Integer, String[]> rows) {
		Map<Integer, String> s = new TreeMap<Integer, String>();
		rows.forEach((k, v) -> s.put(k, "NUL".equals(v[1]) ? v[0] : "sent"));
		return s.toString();
	}

	/** 나간 행 중 리포트가 실패인 것만 결과, 통신사와 함께 재전송 테이블에 있다 */
	static void assertResend(Statement st, Map<Integer, String[]> rows, String ok, String resend) throws Exception {
		Map<Integer, String> failed = new TreeMap<Integer, String>();
		rows.forEach((k, v) -> {
			if (!"NUL".equals(v[1]) && !ok.equals(v[0])) {
				failed.put(k, v[0] + " " + v[1]);
			}
		});
		Map<Integer, String> copied = new TreeMap<Integer, String>();
		try (ResultSet rs = st.executeQuery(resend)) {
			while (rs.next()) {
				copied.put(rs.getInt(1), rs.getString(2) + " " + rs.getString(3));
			}
		}
		assertFalse(failed.isEmpty());
		assertEquals(failed, copied);
	}
}
