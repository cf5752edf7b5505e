/*
 * Checks the runtime environment before services start, in one of two modes. The web template mode
 * checks only the web template DB and its tables. The normal mode prepares the folders and then
 * checks, for each configured SMS, MMS and PI table set, the main DB connection and the tables
 * that the enabled features need. With autoCreation on, tables are created or adjusted through
 * DBLogicMyBatis creators; with it off, they are only probed with a one-row select. Each check
 * returns false (or -1) at the first problem after logging an error code, and every DB handle is
 * closed in a finally block.
 */
package priralio.common.util;

import java.io.File;
import java.util.HashMap;
import java.util.function.IntSupplier;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.log.AgentLog;

import yoyozo.logx.LogPool;
import yoyozo.util.Filex;

/**
 * 서비스를 시작하기 전에 실행 환경을 점검한다 (XMain).
 * - 폴더 (data, log, queue, MMS 파일 경로) : 없으면 만든다
 * - DB 연결, 켜진 서비스가 쓰는 테이블 : autoCreation=Y 이면 만들거나 컬럼을 맞추고, N 이면 있는지만 본다
 * false 이면 XMain 이 3분 뒤에 다시 점검한다.
 */
public class AgentOperator {

	AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());

	public AgentOperator() {
	}

	/** 일반 (메인 DB) 점검 */
	public boolean checkEnvironments() {
		return checkEnvironments(false);
	}

	/**
	 * @param web_template true : web template DB 쪽만 점검한다 (설정을 DB 에서 읽기 전)
	 *                     false : 폴더, 메인 DB 와 서비스 테이블을 점검한다
	 */
	public boolean checkEnvironments(boolean web_template) {
		boolean b_res = false;

		try {
			if (web_template) {
				b_res = checkWebTemplate();
			} else {
				// Short-circuit: the DB is not checked when the folders fail.
				b_res = checkFolders() && checkDatabase();
			}
		} catch (RuntimeException e) {
			mLogSys.error("[X-4002]can't check environments. err=[%s]", e);
			b_res = false;
		}

		if (b_res) {
			mLogSys.info("environments%s are ready.", web_template ? " for web template" : "");
		} else {
			mLogSys.warn("environments%s are not ready.", web_template ? " for web template" : "");
		}
		return b_res;
	}

	// ------------------------------------------------------------------------
	// 폴더
	// ------------------------------------------------------------------------

	boolean checkFolders() {
		String home = ConfigInfo.HOME_DIR;
		// The home directory must already exist; unlike the subfolders, it is never created.
		if (home == null || home.length() == 0 || !Filex.isDirectory(home)) {
			mLogSys.error("[X-3001]home directory=[%s] doesn't exist.", home);
			return false;
		}

		if (!prepareDir(home + "/data")) return false;
		// A non-empty LOG_SET_PATH replaces the default home/log.
		if (!prepareDir(ConfigInfo.LOG_SET_PATH.length() > 0 ? ConfigInfo.LOG_SET_PATH : home + "/log")) return false;
		if (!prepareDir(home + "/queue")) return false;

		if (ConfigInfo.IS_AGENT_USE_MMS) {
			// An empty MMS file path is skipped, not prepared; the text file path is only checked
			// when text files are enabled.
			if (ConfigInfo.MMS_FILE_PATH.length() > 0 && !prepareDir(ConfigInfo.MMS_FILE_PATH)) return false;
			if (ConfigInfo.IS_MMS_USE_TEXTFILE && ConfigInfo.MMS_TEXTFILE_PATH.length() > 0
					&& !prepareDir(ConfigInfo.MMS_TEXTFILE_PATH)) return false;
		}
		if (ConfigInfo.IS_AGENT_USE_MMSMO) {
			// With no MMSMO path configured, it falls back to home/mmsmofile.
			if (!prepareDir(ConfigInfo.MMSMO_FILE_PATH.length() > 0 ? ConfigInfo.MMSMO_FILE_PATH : home + File.separator + "mmsmofile")) return false;
		}

		return true;
	}

	/** 없으면 만들고, 쓸 수 있는지 본다 */
	boolean prepareDir(String path) {
		if (!Filex.isDirectory(path)) {
			// Makes sure the folder exists after makeDir, not only that makeDir reported no error.
			if (Filex.makeDir(path) < 0 || !Filex.isDirectory(path)) {
				mLogSys.error("[X-3001]can't make directory=[%s]", path);
				return false;
			}
			mLogSys.info("make directory=[%s]", path);
		}
		// Write access is checked for existing folders as well as new ones.
		if (!new File(path).canWrite()) {
			mLogSys.error("[X-3002]can't write to directory=[%s]", path);
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------------
	// 메인 DB
	// ------------------------------------------------------------------------

	boolean checkDatabase() {
		boolean use_sms = ConfigInfo.IS_AGENT_USE_SMS || ConfigInfo.IS_AGENT_USE_SMS_RECEIVER || ConfigInfo.IS_AGENT_USE_SMSMO;
		boolean use_mms = ConfigInfo.IS_AGENT_USE_MMS || ConfigInfo.IS_AGENT_USE_MMS_RECEIVER || ConfigInfo.IS_AGENT_USE_MMSMO;
		// Makes the watchdog table be checked only with the first table set that passes. For
		// example, with two SMS sets and one MMS set, only sms 1 checks it.
		boolean watchdog_done = false;

		if (use_sms) {
			for (int i = 1; i <= ConfigInfo.SMS_TABLE_COUNT; i++) {
				int n_res = checkModule(ModuleDef.MODULE_TYPE_SMS, i, ConfigInfo.IS_AGENT_USE_SMS_RECEIVER, !watchdog_done);
				if (n_res < 0) return false;
				watchdog_done = true;
			}
		}
		if (use_mms) {
			for (int i = 1; i <= ConfigInfo.MMS_TABLE_COUNT; i++) {
				int n_res = checkModule(ModuleDef.MODULE_TYPE_MMS, i, ConfigInfo.IS_AGENT_USE_MMS_RECEIVER, !watchdog_done);
				if (n_res < 0) return false;
				watchdog_done = true;
			}
		}

		// Triggered when no SMS or MMS feature is on, so no main DB handle was opened for the
		// watchdog check.
		if (ConfigInfo.IS_AGENT_USE_WATCHDOG && !watchdog_done) {
			mLogSys.warn("watchdog table=[%s] isn't checked. no sms/mms service uses the main DB.", ConfigInfo.WATCHDOG_TABLE_NAME);
		}
		if (ConfigInfo.IS_AGENT_USE_PI) {
			for (int i = 1; i <= ConfigInfo.PI_TABLE_COUNT; i++) {
				// PI sets are checked with no receiver send table and no watchdog table.
				if (checkModule(ModuleDef.MODULE_TYPE_PI, i, false, false) < 0) return false;
			}
		}
		return true;
	}

	/** 한 서비스 테이블 세트의 DB 연결과 테이블을 점검한다 */
	int checkModule(int module_type, int table_seq, boolean use_receiver, boolean with_watchdog) {
		String module_name = ModuleDef.convertTypeToName(module_type);
		DBLogicMyBatis db = null;

		try {
			// The constructor throws IndexOutOfBoundsException when table_seq is beyond the
			// configured sets.
			db = new DBLogicMyBatis(module_type, table_seq);
		} catch (IndexOutOfBoundsException e) {
			mLogSys.error("[X-3003]%s table sequence=[%s] isn't in the configuration.", module_name, table_seq);
			return -1;
		}

		try {
			if (db.getSession() < 0) {
				mLogSys.error("[CD-1001]can't get db session for %s%s.", module_name, table_seq);
				return -1;
			}
			if (!db.checkConnection()) {
				mLogSys.error("[CD-1003]%s%s db doesn't answer. err=[%s]", module_name, table_seq, db.getErrMsg());
				return -1;
			}

			boolean auto = ConfigInfo.IS_TABLE_AUTO_CREATION;
			String ns = db.moduleName + ".";

			// Carer.createTables 와 같은 테이블 + spam/pcb/watchdog
			if (db.isUseServiceMT || use_receiver) {
				if (!prepareTable(db, db.sendTableName, ns + "create_send_table", db::createSendTable, auto)) return -1;
			}
			if (db.isUseServiceMT && db.isUsingLogTable && auto) {
				// auto=N 이면 Carer 가 월 로그 테이블을 필요할 때 만든다
				if (!prepareTable(db, db.logTableName, db.getQueryIDForCreatingLogTable(), db::createLogTable, auto)) return -1;
			}
			if (db.isUseResend) {
				// The resend table is built from the same create_send_table statement, through its
				// own creator.
				if (!prepareTable(db, db.resendTableName, ns + "create_send_table", db::createResendTable, auto)) return -1;
			}
			if (db.isUseServiceMO) {
				if (!prepareTable(db, db.moTableName, ns + "create_mo_table", db::createMOTable, auto)) return -1;
			}
			if (db.isUseSpamFilter) {
				if (!prepareTable(db, db.spamTableName, ns + "create_spam_table", db::createSpamTable, auto)) return -1;
			}
			if (db.isUsePcbFilter) {
				if (!prepareTable(db, db.pcbTableName, ns + "create_pcb_table", db::createPcbTable, auto)) return -1;
			}
			if (with_watchdog && ConfigInfo.IS_AGENT_USE_WATCHDOG) {
				// This statement is looked up in the "watchdog" namespace, not the module one.
				if (!prepareTable(db, db.watchDogTableName, "watchdog.create_watchdog_table", db::createWatchDogTable, auto)) return -1;
			}
		} finally {
			// Runs on every early return too, including after a failed getSession.
			db.close();
		}

		mLogSys.info("%s%s db and tables are ready.", module_name, table_seq);
		return 1;
	}

	// ------------------------------------------------------------------------
	// web template DB
	// ------------------------------------------------------------------------

	boolean checkWebTemplate() {
		DBLogicMyBatis db = null;
		try {
			db = new DBLogicMyBatis(ModuleDef.MODULE_TYPE_AI);
		} catch (IndexOutOfBoundsException e) {
			mLogSys.error("[X-3003]web template tables aren't in the configuration.");
			return false;
		}

		try {
			// Uses the same "webtemplate" session name that SuccessRateSender reopens in
			// doAbnormal.
			if (db.getSession("webtemplate") < 0) {
				mLogSys.error("[CD-1001]can't get db session for web template.");
				return false;
			}
			if (!db.checkConnection()) {
				mLogSys.error("[CD-1003]web template db doesn't answer. err=[%s]", db.getErrMsg());
				return false;
			}

			if (ConfigInfo.WT_IS_TABLE_AUTO_CREATION) {
				// With autoCreation on, success of createWtTable is enough; the existence probes
				// below are skipped.
				if (db.createWtTable() < 0) {
					mLogSys.error("[CM-1003]can't create web template tables. err=[%s]", db.getErrMsg());
					return false;
				}
				return true;
			}

			// autoCreation=N : DBLogicMyBatis.createWtTable 의 테이블이 있는지만 본다
			String[] tables = { db.clientIDMapTableName, db.masterTableName, db.sessionTableName, db.sendstatTableName,
					db.failcntTableName, db.failcntallTableName, db.succrateTableName, db.sendspeedTableName,
					db.sendspeedallTableName, db.errhistoryTableName };
			// Stops at the first missing table, so later tables are not reported.
			for (String table : tables) {
				if (!existTable(db, table)) {
					return false;
				}
			}
		} finally {
			db.close();
		}

		return true;
	}

	// ------------------------------------------------------------------------
	// 테이블
	// ------------------------------------------------------------------------

	/** auto 이면 만들거나 컬럼을 맞추고(createTable), 아니면 있는지 본다 */
	boolean prepareTable(DBLogicMyBatis db, String table, String create_id, IntSupplier creator, boolean auto) {
		// An empty table name means the feature has no table, so it passes.
		if (table == null || table.length() == 0) {
			return true;
		}
		if (!auto) {
			return existTable(db, table);
		}

		// Checked before running the creator, so a statement missing from the mapper is reported
		// as such and not as a DB error.
		if (db.getSql(create_id, tableParam(table)) == null) {
			mLogSys.error("[CM-1003]can't create table=[%s]. statement=[%s] isn't in the mapper.", table, create_id);
			return false;
		}
		// The creator is a method reference bound to the same db handle; a negative result means
		// failure.
		if (creator.getAsInt() < 0) {
			mLogSys.error("[CM-1003]can't create table=[%s]. err=[%s]", table, db.getErrMsg());
			return false;
		}
		return true;
	}

	/** 테이블이 있는지 본다. 한 행 select 문이 매퍼에 없으면 점검하지 못하므로 통과시킨다 */
	boolean existTable(DBLogicMyBatis db, String table) {
		if (table == null || table.length() == 0) {
			return true;
		}

		String id = db.moduleName + ".try_select_one_row";
		if (db.getSql(id, tableParam(table)) == null) {
			mLogSys.warn("can't check table=[%s]. statement=[%s] isn't in the mapper.", table, id);
			// A missing probe statement only warns and passes, so the table is assumed present.
			return true;
		}

		int n_res = db.checkTable(table);
		// Only ERROR_NOT_EXIST_TABLE is reported as a missing table; any other negative is a check
		// failure.
		if (n_res == DBLogicMyBatis.ERROR_NOT_EXIST_TABLE) {
			mLogSys.error("[CM-1003]table=[%s] doesn't exist and autoCreation is off.", table);
			return false;
		}
		if (n_res < 0) {
			mLogSys.error("[CD-1003]can't check table=[%s]. err=[%s]", table, db.getErrMsg());
			return false;
		}
		return true;
	}

	HashMap<String, String> tableParam(String table) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put(DBLogicMyBatis.TABLE_NAME, table);
		// Both TABLE_NAME and COLUMN_NAME are filled, "*" for all columns, because the statements
		// these parameters render may refer to either.
		hm.put(DBLogicMyBatis.COLUMN_NAME, "*");
		return hm;
	}
}
