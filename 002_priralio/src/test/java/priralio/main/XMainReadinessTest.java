/*
 * Builds a test agent home whose config turns off MMS and table auto-creation and renames the send
 * and log tables to RD_TRAN and RD_LOG, then drops both tables so the check starts from nothing.
 * After loading the config, the DB pool and the mappers, it runs the agent's environment check
 * three times. The first run must fail with auto-creation off. The second, with the static flag
 * switched on, must succeed and create the log table. The third must add back a column dropped
 * from the existing send table.
 */
package priralio.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static priralio.main.XMainSmsTest.DB_URL;
import static priralio.main.XMainSmsTest.count;
import static priralio.main.XMainSmsTest.home;
import static priralio.main.XMainSmsTest.off;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import priralio.common.conf.ConfigInfo;
import priralio.common.util.AgentOperator;

import yoyozo.config.xml.Config;
import yoyozo.mybatis.MybatisDBPool;

/** XMain 의 시작 전 점검 (AgentOperator): autoCreation 에 따라 테이블을 만들거나, 없으면 시작하지 않는다 */
class XMainReadinessTest {

	@Test
	void tablesAreRequiredOrCreatedAndTheirColumnsCompleted() throws Exception {
		// The RD_ names keep this test's tables apart from SC_TRAN and SC_LOG, which the SMS and
		// watchdog tests drop and fill.
		Path config = home("readiness-home", xml -> off(xml, "mms").replace("<autoCreation>Y<", "<autoCreation>N<")
				.replace("<send>SC_TRAN<", "<send>RD_TRAN<").replace("<log>SC_LOG<", "<log>RD_LOG<")).resolve("conf/config.xml");

		try (Connection db = DriverManager.getConnection(DB_URL, "agent", "agent"); Statement st = db.createStatement()) {
			st.execute("DROP TABLE IF EXISTS RD_TRAN");
			st.execute("DROP TABLE IF EXISTS RD_LOG");

			// XMain.main 과 같은 순서로 설정, DB pool, mapper 를 준비한다
			assertTrue(ConfigInfo.initialize(config.toString(), "rtest") >= 0);
			assertTrue(Config.addConfig(config.toString()) >= 0);
			assertTrue(ConfigInfo.reload());
			assertTrue(MybatisDBPool.addDataSourceInfo(ConfigInfo.DB_DRIVER, ConfigInfo.DB_URL, ConfigInfo.DB_USER,
					ConfigInfo.DB_PASS, ConfigInfo.DB_MAX_ACTIVE, ConfigInfo.DB_MAX_IDLE, ConfigInfo.DB_VALIDATION_QUERY,
					"/priralio/repository/mybatis.xml", false) >= 0, MybatisDBPool.getLastErrorMessage());
			assertTrue(XMain.checkMapperFile(false) >= 0);

			AgentOperator ap = new AgentOperator();
			assertFalse(ConfigInfo.IS_TABLE_AUTO_CREATION);
			assertFalse(ap.checkEnvironments(), "send table is missing and autoCreation=N");

			// The flag is a static field, so setting it here lets the same AgentOperator be
			// checked again with creation allowed.
			ConfigInfo.IS_TABLE_AUTO_CREATION = true;
			assertTrue(ap.checkEnvironments());
			assertEquals(1, count(st, "SHOW TABLES LIKE 'RD_LOG'"));

			// 이미 있는 테이블에 빠진 컬럼은 create 문에서 찾아 더한다
			st.execute("ALTER TABLE RD_TRAN DROP COLUMN TR_ETC6");
			// Auto-creation is still on, so this run only has to fill in the one column the table
			// lacks.
			assertTrue(ap.checkEnvironments());
			assertEquals(1, count(st, "SHOW COLUMNS FROM RD_TRAN LIKE 'TR_ETC6'"));
		}
	}
}
