/*
 * Loads an agent's runtime settings from database rows into the static fields of ConfigInfo, then
 * hands the loaded session tables to ConfigMaker to write out. checkConfigChanged reads a changed
 * flag from this agent's master row, getConfigFromDB does the full load, and updateConfigFlag runs
 * the update that resets that flag. A load takes general settings from the first master row,
 * service settings from every master row and login sessions from a second query on the session
 * table. If the log path changed, the load ends by rebuilding the logging setup. main is a
 * standalone harness that boots file config, logging and a MyBatis pool, then runs one load.
 */
package priralio.common.conf;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import priralio.common.db.DBLogicMyBatis;
import priralio.common.log.AgentLog;
import priralio.common.resource.ResourceManager;
import priralio.common.util.AgentEncrypt;
import priralio.common.util.AppVersion;
import priralio.common.util.SessionBean;
import priralio.main.XMain;

import yoyozo.config.xml.Config;
import yoyozo.logx.LogPool;
import yoyozo.mybatis.MybatisDBPool;
import yoyozo.sql.error.DBVendorName;
import yoyozo.util.Util;

/**
 * Instances hold only loggers and the latest session snapshots; every loaded setting is written to
 * static ConfigInfo fields, so a load changes state for the whole process.
 */
public class ConfigFromDB 
{
	
	/**
	 * Shallow copy of the SMS session table from the last load that returned SMS sessions. It
	 * starts empty, and a load with no SMS session rows leaves the previous copy in place.
	 */
	Hashtable<String, SessionBean> mHtSMSSession = new Hashtable<String, SessionBean>();
	Hashtable<String, SessionBean> mHtMMSSession = new Hashtable<String, SessionBean>();
	
	/**
	 * Logger name given to mLogModule in the constructor, and given again after a log path change
	 * so the module logger is rebound.
	 */
	protected String 	mModuleName 	    = "ai";
	
	AgentLog         	mLogModule        	= new AgentLog();
	/**
	 * Wraps the sys logger that exists at construction time; getConfigFromDB replaces it after
	 * reconfiguring LogPool so later lines go to the new setup.
	 */
	AgentLog          	logSys              = new AgentLog(LogPool.getSysLogger());
	
	public ConfigFromDB()
	{		
		mLogModule.setLogger(mModuleName);
	}
	
	/**
	 * Passes the two snapshot fields to ConfigMaker, so it must run after getConfigFromDB has
	 * refreshed them, as it does at the end of a successful load.
	 */
	void makeFile()
	{
		ConfigMaker config_maker = new ConfigMaker(mHtSMSSession, mHtMMSSession);
		config_maker.makeFile();
		
	}
	
	/**
	 * Returns 1000 when the first row's changed flag is "Y" in any letter case, and -1 otherwise.
	 * A failed or empty select and an unchanged flag both give -1; only the sys log error line
	 * tells them apart.
	 */
	public int checkConfigChanged(DBLogicMyBatis db_logic)
	{
		int n_res = -1;
		List<HashMap<String, String>> list = null;
		String query_id	= "ai.check_update";
		
		HashMap<String, String> hm = new HashMap<String, String>();
		// TNAME picks the master table configured in db_logic and CNAME carries this agent's WID,
		// so the query reads only this agent's row.
		hm.put("TNAME", db_logic.masterTableName);
		hm.put("CNAME", ConfigInfo.WT_WID);
		
		list = db_logic.select(query_id, hm);
		
		if(list == null || list.size() == 0) {
			logSys.error("[CM-1003]select fail. err=["+db_logic.getErrMsg()+"]");
			n_res = -1;
			return n_res;
		}
		
		// Only the first row is read; a null flag fails equalsIgnoreCase and leaves the result at
		// -1.
		HashMap<String, String> hmConfig = (HashMap<String, String>) list.get(0);
		
		String is_config_changed = hmConfig.get(ConfigDefine.WT_IS_CHANGED);
		if("Y".equalsIgnoreCase(is_config_changed)) {
			// config must be reloaded
			n_res = 1000;
			mLogModule.info("Client config info was Changed in DB. so start config reloading");
		}
	
		return n_res;
	}
	
	/**
	 * Returns the update count from db_logic, or a negative value on failure. The debug line is
	 * written even when the update failed.
	 */
	public int updateConfigFlag(DBLogicMyBatis db_logic)
	{
		int n_res = -1;
		String query_id	= "ai.update_changed_flag";
		
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("TNAME", db_logic.masterTableName);
		hm.put("CNAME", ConfigInfo.WT_WID);
		
		// Uses the same TNAME and CNAME keys as checkConfigChanged, so it touches the row that
		// check reads.
		n_res = db_logic.update(query_id, hm);
		if(n_res < 0) {
			mLogModule.error("[SV-1003]can't update IS_CHANGED flag.");
		}
		
		mLogModule.debug("IS_CHANGED flag turns into N");
		
		return n_res;
	}
	
	/**
	 * Returns 1 on success, or -1 when the master select is null or empty, when HOME_DIR does not
	 * match, or when the session select returns null. A session failure returns after every master
	 * setting has already been written to ConfigInfo, so that state stays updated. A non-numeric
	 * value in any numeric column throws NumberFormatException out of this method with the same
	 * partial effect.
	 */
	public int getConfigFromDB(DBLogicMyBatis db_logic)
	{
		int		n_res       = 0;
		boolean is_log_changed = false;
		
		// One instance both decrypts stored passwords and encrypts plain session passwords for the
		// whole load.
		AgentEncrypt agent_encrypt = new AgentEncrypt();
		
		List<HashMap<String, String>> list = null;
		String query_id	= "ai.get_config_settings";
		String agent_charset;
		
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("TNAME", db_logic.masterTableName);
		hm.put("CNAME", ConfigInfo.WT_WID);
		
		list = db_logic.select(query_id, hm);
		
		if(list == null || list.size() == 0) {
			logSys.error("[CM-1003]select fail. err=["+db_logic.getErrMsg()+"]");
			// The error code type is fetched but the return value does not depend on it.
			db_logic.getErrCodeType();
			return -1;
		}
		
		// General settings come from the first row only; the service loop below visits every row,
		// including this one.
		HashMap<String, String> hmConfig = (HashMap<String, String>) list.get(0);
		
		//HOME_DIR체크
		if(hmConfig.get("HOME_DIR")!=null && !ConfigInfo.HOME_DIR.equals(hmConfig.get("HOME_DIR"))) {
			return -1;
		}
		
		//GET CONDITION
		String is_agentinfo_usable = hmConfig.get(ConfigDefine.WT_IS_AGENT_USE_AGENTINFO);
		// Pattern for every text setting below: a null column leaves the current ConfigInfo value
		// unchanged, so it keeps the value from file config or an earlier load. Flags become true
		// only on an exact, case-sensitive "Y".
		if(is_agentinfo_usable != null) {
			ConfigInfo.IS_AGENT_USE_AGENTINFO = is_agentinfo_usable.equals("Y") ? true : false;
		}
		
		String ai_url = hmConfig.get(ConfigDefine.WT_AI_URL);
		if(ai_url != null) {
			ConfigInfo.AI_URL = ai_url;
		}
		
		// Pattern for every numeric setting: String.valueOf turns a null into the text "null", so
		// the parse is guarded by a separate null check on the raw column. For example, a value of
		// "30" sets 30, and "abc" throws NumberFormatException.
		String ai_freq_ssfc = String.valueOf(hmConfig.get(ConfigDefine.WT_AI_FREQ_SSFC));
		if(hmConfig.get(ConfigDefine.WT_AI_FREQ_SSFC) != null) {
			ConfigInfo.AI_SEND_FREQ_SSFC = Integer.parseInt(ai_freq_ssfc);
		}
		
		String ai_freq_spd = String.valueOf(hmConfig.get(ConfigDefine.WT_AI_FREQ_SPEED));
		if(hmConfig.get(ConfigDefine.WT_AI_FREQ_SPEED) != null) {
			ConfigInfo.AI_SEND_FREQ_SPD = Integer.parseInt(ai_freq_spd);
		}
		
		String ai_freq_sr = String.valueOf(hmConfig.get(ConfigDefine.WT_AI_FREQ_SUCC));
		if(hmConfig.get(ConfigDefine.WT_AI_FREQ_SUCC) != null) {
			ConfigInfo.AI_SEND_FREQ_SR = Integer.parseInt(ai_freq_sr);
		}
		
		String is_collect_from_db = hmConfig.get(ConfigDefine.WT_AI_COLLECT_TYPE);
		if(is_collect_from_db != null) {
			// This flag is true only for "1", not "Y".
			ConfigInfo.IS_COLLECT_FROM_DB = is_collect_from_db.equals("1") ? true : false;
		}
	
		String watchdog_usable = hmConfig.get(ConfigDefine.WT_IS_AGENT_USE_WATCHDOG);
		if(watchdog_usable != null) {
			ConfigInfo.IS_AGENT_USE_WATCHDOG = watchdog_usable.equals("Y") ? true : false;
		}
		
		String watchdog_table = hmConfig.get(ConfigDefine.WT_WATCHDOG_TABLE);
		if(watchdog_table != null) {
			ConfigInfo.WATCHDOG_TABLE_NAME = watchdog_table;
		}
		
		String watchdog_flag = hmConfig.get(ConfigDefine.WT_WATCHDOG_FLAG);
		if(watchdog_flag != null) {
			ConfigInfo.WATCHDOG_FLAG = watchdog_flag;
		}
		
		String watchdog_interval = String.valueOf(hmConfig.get(ConfigDefine.WT_WATCHDOG_INTERVAL));
		if(hmConfig.get(ConfigDefine.WT_WATCHDOG_INTERVAL) != null) {
			ConfigInfo.WATCHDOG_INTERVAL = Integer.parseInt(watchdog_interval);
		}
		
		String dup_check_second = String.valueOf(hmConfig.get(ConfigDefine.WT_DUP_CHECK_SECOND));
		if(hmConfig.get(ConfigDefine.WT_DUP_CHECK_SECOND) != null) {
			ConfigInfo.DUP_CHECK_SECOND = Integer.parseInt(dup_check_second);
		}
		
		String log_set_level = hmConfig.get(ConfigDefine.WT_LOG_LEVEL);
		if(log_set_level != null) {
			ConfigInfo.LOG_SET_LEVEL = log_set_level;
		}
		
		String log_set_path = hmConfig.get(ConfigDefine.WT_LOG_PATH);
		if(log_set_path != null) {
			// Only a changed path sets is_log_changed. A new level or redirection value reaches
			// LogPool below only when the path has changed as well.
			if(!log_set_path.equals(ConfigInfo.LOG_SET_PATH))
				is_log_changed = true;
			
			ConfigInfo.LOG_SET_PATH = log_set_path;
		}
		
		String rule_Check_level = String.valueOf(hmConfig.get(ConfigDefine.WT_RULE_CHECK));
		if(hmConfig.get(ConfigDefine.WT_RULE_CHECK) != null) {
			ConfigInfo.RULECHECKLEVEL = Integer.parseInt(rule_Check_level);
		}
		
		String is_agent_use_js = hmConfig.get(ConfigDefine.WT_PREPAYMENT);
		if(is_agent_use_js != null) {
			ConfigInfo.IS_AGENT_USE_JS = is_agent_use_js.equals("Y") ? true : false;
		}
		
		agent_charset = String.valueOf(hmConfig.get(ConfigDefine.WT_CHARACTER_SET));
		if(hmConfig.get(ConfigDefine.WT_CHARACTER_SET) != null) {
			ConfigInfo.AGENT_CHARACTER_SET = Integer.parseInt(agent_charset);
		}
		
		String is_hide_phonenumber = hmConfig.get(ConfigDefine.WT_HIDE_PHONE_NUMBER);
		if(is_hide_phonenumber != null) {
			ConfigInfo.IS_LOG_HIDE_PHONENUMBER = is_hide_phonenumber.equals("Y") ? true : false;
		}
		
		String is_agent_use_encryption = hmConfig.get(ConfigDefine.WT_PWD_ENCRYPTION);
		if(is_agent_use_encryption != null) {
			ConfigInfo.IS_AGENT_USE_ENCRYPTION = is_agent_use_encryption.equals("Y") ? true : false;
		}
		
		String is_encryption_hostname = hmConfig.get(ConfigDefine.WT_PWD_ENCRYPT_HOSTNAME);
		if(is_encryption_hostname != null) {
			ConfigInfo.IS_ENCRYPTION_USE_HOSTNAME = is_encryption_hostname.equals("Y") ? true : false;
		}
		
		String submit_timeout_hour = String.valueOf(hmConfig.get(ConfigDefine.WT_SUBMIT_TIMEOUT));
		if(hmConfig.get(ConfigDefine.WT_SUBMIT_TIMEOUT) != null) {
			ConfigInfo.SUBMIT_TIMEOUT_HOUR = Integer.parseInt(submit_timeout_hour);
		}
		
		String is_use_routetable = hmConfig.get(ConfigDefine.WT_IS_AGENT_USE_ROUTE_TABLE);
		if(is_use_routetable != null) {
			ConfigInfo.IS_AGENT_USE_ROUTETABLE = is_use_routetable.equals("Y") ? true : false;
		}
		
		String bind_encryption = String.valueOf(hmConfig.get(ConfigDefine.WT_BIND_ENCRYPTION));
		if(hmConfig.get(ConfigDefine.WT_BIND_ENCRYPTION) != null) {
			ConfigInfo.BIND_ENCRYPTION_TYPE = Integer.parseInt(bind_encryption);
		}
		
		String log_redirection = hmConfig.get(ConfigDefine.WT_LOG_REDIRECTION);
		if(log_redirection != null) {
			ConfigInfo.LOG_SET_REDIRECTION = log_redirection;
		}
		
		String is_use_auto_shutdown = hmConfig.get(ConfigDefine.WT_AUTO_SHUTDOWN);
		if(is_use_auto_shutdown != null) {
			ConfigInfo.IS_AGENT_USE_AUTO_SHUTDOWN = is_use_auto_shutdown.equals("Y") ? true : false;
		}
		
		String auto_shutdown_time = String.valueOf(hmConfig.get(ConfigDefine.WT_AUTO_SNUTDOWN_TIME));
		if(hmConfig.get(ConfigDefine.WT_AUTO_SNUTDOWN_TIME) != null) {
			ConfigInfo.AUTO_SHUTDOWN_TIME = Integer.parseInt(auto_shutdown_time);
		}
		
		String send_times = hmConfig.get(ConfigDefine.WT_SEND_TIMES);
		// Each comma-separated entry is day/start/end. For example, "1/09:00/18:00,2/10:00/17:00"
		// puts 1→09:00 and 2→10:00 in SEND_START_TIME and 1→18:00 and 2→17:00 in SEND_END_TIME. An
		// entry with fewer than three parts throws ArrayIndexOutOfBoundsException. The maps are
		// not cleared, so days from earlier loads stay unless overwritten.
		if(send_times != null) {
			String[] send_time_list = send_times.split(",");
			
			// each entry: day/start/end
			for(int i=0; i<send_time_list.length; i++) {
				String[] day_time = send_time_list[i].split("/");
				ConfigInfo.SEND_START_TIME.put(day_time[0], day_time[1]);
				ConfigInfo.SEND_END_TIME.put(day_time[0], day_time[2]);
			}
		} else {
			// With no send times, day key "0" gets 00:00 for both start and end.
			ConfigInfo.SEND_START_TIME.put("0", "00:00");
			ConfigInfo.SEND_END_TIME.put("0", "00:00");
		}
		
		// GET DB INFO
		
		String db_driver = hmConfig.get(ConfigDefine.WT_DB_DRIVER);
		if(db_driver != null) {
			ConfigInfo.DB_DRIVER = db_driver;
		}
		
		String db_url = hmConfig.get(ConfigDefine.WT_DB_URL);
		if(db_url != null) {
			ConfigInfo.DB_URL = db_url;
		}
		
		String db_id = hmConfig.get(ConfigDefine.WT_DB_ID);
		if(db_id != null) {
			ConfigInfo.DB_USER = db_id;
		}
		
		// Whether the password is decrypted depends on IS_AGENT_USE_ENCRYPTION, which this method
		// set from the same row above. Moving this block before that assignment would use the
		// previous load's flag.
		String db_pw = hmConfig.get(ConfigDefine.WT_DB_PW);
		if(db_pw != null) {
			if(ConfigInfo.IS_AGENT_USE_ENCRYPTION) {
				ConfigInfo.DB_PASS = agent_encrypt.getDecryptedString(db_pw);
			} else {
				ConfigInfo.DB_PASS = db_pw;
			}
		}
		
		// The vendor name is derived only when a driver is set; an empty driver keeps the previous
		// vendor name.
		if(ConfigInfo.DB_DRIVER.length() != 0)
		ConfigInfo.DB_VENDOR_NAME = DBVendorName.getVendorName(ConfigInfo.DB_DRIVER);
		
		// Uses SMS_SECURE_AUTH and MMS_SECURE_AUTH as they stand here, before the service loop
		// below assigns this load's values.
		ConfigInfo.APP_INFO = AppVersion.version(ConfigInfo.DB_VENDOR_NAME, ConfigInfo.SMS_SECURE_AUTH, ConfigInfo.MMS_SECURE_AUTH);
		
		String table_autocreation = hmConfig.get(ConfigDefine.WT_DB_AUTOCREATION);
		if(table_autocreation != null) {
			ConfigInfo.IS_TABLE_AUTO_CREATION = table_autocreation.equals("Y") ? true : false;
		}
		
		String db_validation_query = hmConfig.get(ConfigDefine.WT_DB_VALIDATION_QUERY);
		if(db_validation_query != null) {
			ConfigInfo.DB_VALIDATION_QUERY = db_validation_query;
		}
		
		String db_max_active = String.valueOf(hmConfig.get(ConfigDefine.WT_DB_MAX_ACTIVE));
		if(hmConfig.get(ConfigDefine.WT_DB_MAX_ACTIVE) != null) {
			ConfigInfo.DB_MAX_ACTIVE = Integer.parseInt(db_max_active);
		}
		
		String db_max_idle = String.valueOf(hmConfig.get(ConfigDefine.WT_DB_MAX_IDLE));
		if(hmConfig.get(ConfigDefine.WT_DB_MAX_IDLE) != null) {
			ConfigInfo.DB_MAX_IDLE = Integer.parseInt(db_max_idle);
		}
		
		String is_mysql_autoincrement = hmConfig.get(ConfigDefine.WT_DB_MYSQL_AUTOINCREMENT);
		if(is_mysql_autoincrement != null) {
			ConfigInfo.IS_MYSQL_AUTOINCREMENT_RESET = is_mysql_autoincrement.equals("Y") ? true : false;
		}
		
		String schema_type = hmConfig.get(ConfigDefine.WT_DB_SCHEMA_TYPE);
		if(schema_type != null) {
			ConfigInfo.SCHEMA_TYPE = schema_type;
		}
		
		
		String data_collect_interval = String.valueOf(hmConfig.get(ConfigDefine.WT_DB_COLLECT_INTERVAL));
		if(hmConfig.get(ConfigDefine.WT_DB_COLLECT_INTERVAL) != null) {
			ConfigInfo.DATA_COLLECT_INTERVAL = Integer.parseInt(data_collect_interval);
		}
		
		
		//GET SERVICE
		
		for(int i=0; i<list.size(); i++) {
			
			// Each row needs a non-null service type, otherwise equalsIgnoreCase throws
			// NullPointerException. Rows whose type is neither sms nor mms are skipped.
			HashMap<String, String> hmSetService = (HashMap<String, String>) list.get(i);
			
			if(hmSetService.get(ConfigDefine.WT_SERVICE_TYPE).equalsIgnoreCase("sms")) {
				
				// Clearing first keeps reloads from piling up entries. Each SMS table list ends
				// with exactly one entry per sms row, and with several sms rows only the last
				// row's tables remain.
				clearTableList("sms");				
				
				String is_sms_usable = hmSetService.get(ConfigDefine.WT_IS_AGENT_USE_MT);
				if(is_sms_usable != null) {
					ConfigInfo.IS_AGENT_USE_SMS = is_sms_usable.equals("Y") ? true : false;
				} 
				
				String is_smsmo_usable = hmSetService.get(ConfigDefine.WT_IS_AGENT_USE_MO);
				if(is_smsmo_usable != null) {
					ConfigInfo.IS_AGENT_USE_SMSMO = is_smsmo_usable.equals("Y") ? true : false;
				} 
				
				String sms_table_send = hmSetService.get(ConfigDefine.WT_SERVICE_TABLE_SEND);
				// When the column is null, a default table name is added in its place so each list
				// is never left empty after an sms row.
				if(sms_table_send != null) {
					ConfigInfo.SMS_TABLE_SEND.add(sms_table_send);	
				} else {
					ConfigInfo.SMS_TABLE_SEND.add("SC_TRAN");
				} 
				
				
				String sms_table_log = hmSetService.get(ConfigDefine.WT_SERVICE_TABLE_LOG);
				if(sms_table_log != null) {
					ConfigInfo.SMS_TABLE_LOG.add(sms_table_log);	
				} else {
					ConfigInfo.SMS_TABLE_LOG.add("SC_LOG");
				} 
				
				
				
				String smsmo_table_recv = hmSetService.get(ConfigDefine.WT_SERVICE_TABLE_MO);
				if(smsmo_table_recv != null) {
					ConfigInfo.SMSMO_TABLE_RECV.add(smsmo_table_recv);	
				} else {
					ConfigInfo.SMSMO_TABLE_RECV.add("MO_TRAN");
				} 
				
				
				String sms_log_interval = hmSetService.get(ConfigDefine.WT_LOG_TABLE_INTERVAL);
				if(sms_log_interval != null) {
					ConfigInfo.SMS_LOG_INTERVAL.add(sms_log_interval);	
				} else {
					ConfigInfo.SMS_LOG_INTERVAL.add("month");
				}
				
				// Unlike the table lists, these scalar settings keep their old value when the
				// column is null rather than taking a default.
				String sms_dup_key_count = String.valueOf(hmSetService.get(ConfigDefine.WT_DUP_KEY_COUNT));
				if(hmSetService.get(ConfigDefine.WT_DUP_KEY_COUNT) != null) {
					ConfigInfo.SMS_DUP_KEY_COUNT = Integer.parseInt(sms_dup_key_count);
				}
				
				//sms spam
				
				String is_sms_spam = hmSetService.get(ConfigDefine.WT_SPAM_FILTER);
				if(is_sms_spam != null) {
					ConfigInfo.IS_SMS_SPAM_FILTER = is_sms_spam.equals("Y") ? true : false;
				} 
				
				String sms_spam_reload = String.valueOf(hmSetService.get(ConfigDefine.WT_SPAM_RELOAD_TIME));
				if(hmSetService.get(ConfigDefine.WT_SPAM_RELOAD_TIME) != null) {
					ConfigInfo.SMS_SPAM_RELOAD_TIME = Integer.parseInt(sms_spam_reload);
				}
				
				String sms_table_spam = hmSetService.get(ConfigDefine.WT_DB_TABLE_SPAM);
				if(sms_table_spam != null) {
					ConfigInfo.SMS_TABLE_SPAM.add(sms_table_spam);	
				} else {
					ConfigInfo.SMS_TABLE_SPAM.add("SC_SPAM");
				} 
				
				//sms pcb
				
				String is_sms_pcb = hmSetService.get(ConfigDefine.WT_PCB_FILTER);
				if(is_sms_pcb != null) {
					ConfigInfo.IS_SMS_PCB_FILTER = is_sms_pcb.equals("Y") ? true : false;
				} 
				
				String sms_pcb_reload = String.valueOf(hmSetService.get(ConfigDefine.WT_PCB_RELOAD_TIME));
				if(hmSetService.get(ConfigDefine.WT_PCB_RELOAD_TIME) != null) {
					ConfigInfo.SMS_PCB_RELOAD_TIME = Integer.parseInt(sms_pcb_reload);
				}
				
				String sms_table_pcb = hmSetService.get(ConfigDefine.WT_DB_TABLE_PCB);
				if(sms_table_pcb != null) {
					ConfigInfo.SMS_TABLE_PCB.add(sms_table_pcb);	
				} else {
					ConfigInfo.SMS_TABLE_PCB.add("SC_PCB");
				} 
				
				//sms extend
				
				String sms_secure_auth = String.valueOf(hmSetService.get(ConfigDefine.WT_ENCRYPT_PROTOCOL));
				if(hmSetService.get(ConfigDefine.WT_ENCRYPT_PROTOCOL) != null) {
					ConfigInfo.SMS_SECURE_AUTH  = Integer.parseInt(sms_secure_auth);
				}
				
				String sms_socket_timeout = String.valueOf(hmSetService.get(ConfigDefine.WT_SOCKET_TIMEOUT));
				if(hmSetService.get(ConfigDefine.WT_SOCKET_TIMEOUT) != null) {
					ConfigInfo.SMS_SOCKET_TIMEOUT  = Integer.parseInt(sms_socket_timeout);
				}
				
				String sms_timeout_hour = String.valueOf(hmSetService.get(ConfigDefine.WT_EXPIRE_TIME));
				if(hmSetService.get(ConfigDefine.WT_EXPIRE_TIME) != null) {
					ConfigInfo.SMS_TIMEOUT_HOUR  = Integer.parseInt(sms_timeout_hour);
				}
				
			}
			
			// Mirrors the SMS block for mms rows, with the same clear-then-add rule, and also
			// reads text-file, image-download and MO-file settings. Its default spam and pcb table
			// names are the same as the SMS defaults.
			if(hmSetService.get(ConfigDefine.WT_SERVICE_TYPE).equalsIgnoreCase("mms")) {
				
				clearTableList("mms");
				
				String is_mms_usable = hmSetService.get(ConfigDefine.WT_IS_AGENT_USE_MT);
				if(is_mms_usable != null) {
					ConfigInfo.IS_AGENT_USE_MMS = is_mms_usable.equals("Y") ? true : false;
				} 
				
				String is_mmsmo_usable = hmSetService.get(ConfigDefine.WT_IS_AGENT_USE_MO);
				if(is_mmsmo_usable != null) {
					ConfigInfo.IS_AGENT_USE_MMSMO = is_mmsmo_usable.equals("Y") ? true : false;
				} 
				
				String mms_table_send = hmSetService.get(ConfigDefine.WT_SERVICE_TABLE_SEND);
				if(mms_table_send != null) {
					ConfigInfo.MMS_TABLE_SEND.add(mms_table_send);	
				} else {
					ConfigInfo.MMS_TABLE_SEND.add("MMS_MSG");
				}
				
				String mms_table_log = hmSetService.get(ConfigDefine.WT_SERVICE_TABLE_LOG);
				if(mms_table_log != null) {
					ConfigInfo.MMS_TABLE_LOG.add(mms_table_log);	
				} else {
					ConfigInfo.MMS_TABLE_LOG.add("MMS_LOG");
				}
				
				String mmsmo_table_recv = hmSetService.get(ConfigDefine.WT_SERVICE_TABLE_MO);
				if(mmsmo_table_recv != null) {
					ConfigInfo.MMSMO_TABLE_RECV.add(mmsmo_table_recv);	
				} else {
					ConfigInfo.MMSMO_TABLE_RECV.add("MMS_MO");
				}
				
				String mms_log_interval = hmSetService.get(ConfigDefine.WT_LOG_TABLE_INTERVAL);
				if(mms_log_interval != null) {
					ConfigInfo.MMS_LOG_INTERVAL.add(mms_log_interval);	
				} else {
					ConfigInfo.MMS_LOG_INTERVAL.add("month");
				}
				
				String mms_dup_key_count = String.valueOf(hmSetService.get(ConfigDefine.WT_DUP_KEY_COUNT));
				if(hmSetService.get(ConfigDefine.WT_DUP_KEY_COUNT) != null) {
					ConfigInfo.MMS_DUP_KEY_COUNT = Integer.parseInt(mms_dup_key_count);
				}
				
				
				
				String is_mms_spam = hmSetService.get(ConfigDefine.WT_SPAM_FILTER);
				if(is_mms_spam != null) {
					ConfigInfo.IS_MMS_SPAM_FILTER = is_mms_spam.equals("Y") ? true : false;
				} 
				
				String mms_spam_reload = String.valueOf(hmSetService.get(ConfigDefine.WT_SPAM_RELOAD_TIME));
				if(hmSetService.get(ConfigDefine.WT_SPAM_RELOAD_TIME) != null) {
					ConfigInfo.MMS_SPAM_RELOAD_TIME = Integer.parseInt(mms_spam_reload);
				}
				
				String mms_table_spam = hmSetService.get(ConfigDefine.WT_DB_TABLE_SPAM);
				if(mms_table_spam != null) {
					ConfigInfo.MMS_TABLE_SPAM.add(mms_table_spam);	
				} else {
					ConfigInfo.MMS_TABLE_SPAM.add("SC_SPAM");
				} 
				
				//mms pcb
				
				String is_mms_pcb = hmSetService.get(ConfigDefine.WT_PCB_FILTER);
				if(is_mms_pcb != null) {
					ConfigInfo.IS_MMS_PCB_FILTER = is_mms_pcb.equals("Y") ? true : false;
				} 
				
				String mms_pcb_reload = String.valueOf(hmSetService.get(ConfigDefine.WT_PCB_RELOAD_TIME));
				if(hmSetService.get(ConfigDefine.WT_PCB_RELOAD_TIME) != null) {
					ConfigInfo.MMS_PCB_RELOAD_TIME = Integer.parseInt(mms_pcb_reload);
				}
				
				String mms_table_pcb = hmSetService.get(ConfigDefine.WT_DB_TABLE_PCB);
				if(mms_table_pcb != null) {
					ConfigInfo.MMS_TABLE_PCB.add(mms_table_pcb);	
				} else {
					ConfigInfo.MMS_TABLE_PCB.add("SC_PCB");
				} 
				
				//mms extend
				
				String mms_secure_auth = String.valueOf(hmSetService.get(ConfigDefine.WT_ENCRYPT_PROTOCOL));
				if(hmSetService.get(ConfigDefine.WT_ENCRYPT_PROTOCOL) != null) {
					ConfigInfo.MMS_SECURE_AUTH  = Integer.parseInt(mms_secure_auth);
				}
				
				String mms_socket_timeout = String.valueOf(hmSetService.get(ConfigDefine.WT_SOCKET_TIMEOUT));
				if(hmSetService.get(ConfigDefine.WT_SOCKET_TIMEOUT) != null) {
					ConfigInfo.MMS_SOCKET_TIMEOUT  = Integer.parseInt(mms_socket_timeout);
				}
				
				String mms_timeout_hour = String.valueOf(hmSetService.get(ConfigDefine.WT_EXPIRE_TIME));
				if(hmSetService.get(ConfigDefine.WT_EXPIRE_TIME) != null) {
					ConfigInfo.MMS_TIMEOUT_HOUR  = Integer.parseInt(mms_timeout_hour);
				}
				
				// The text-file and image settings exist only on the MMS side.
				String is_mms_use_textfile = hmSetService.get(ConfigDefine.WT_TEXT_FILE);
				if(is_mms_use_textfile != null) {
					ConfigInfo.IS_MMS_USE_TEXTFILE = is_mms_use_textfile.equals("Y") ? true : false;
				} 
				
				String mms_textfile_cachecount = String.valueOf(hmSetService.get(ConfigDefine.WT_TEXT_FILE_CACHE_CNT));
				if(hmSetService.get(ConfigDefine.WT_TEXT_FILE_CACHE_CNT) != null) {
					ConfigInfo.MMS_TEXTFILE_CACHECOUNT = Integer.parseInt(mms_textfile_cachecount);
				}
				
				String mms_file_path = hmSetService.get(ConfigDefine.WT_FILE_PATH);
				if(mms_file_path != null) {
					ConfigInfo.MMS_FILE_PATH = mms_file_path;
				} 
				
				String mms_textfile_path = hmSetService.get(ConfigDefine.WT_FILE_PATH_TEXT);
				if(mms_textfile_path != null) {
					ConfigInfo.MMS_TEXTFILE_PATH = mms_textfile_path;
				} 
				
				String mms_imgdown_timeout = String.valueOf(hmSetService.get(ConfigDefine.WT_IMG_TIMEOUT));
				if(hmSetService.get(ConfigDefine.WT_IMG_TIMEOUT) != null) {
					ConfigInfo.MMS_IMGDOWNLOAD_TIMEOUT = Integer.parseInt(mms_imgdown_timeout);
				} 
				
				String mms_imgdown_expire = String.valueOf(hmSetService.get(ConfigDefine.WT_IMG_EXPIRE));
				if(hmSetService.get(ConfigDefine.WT_IMG_EXPIRE) != null) {
					ConfigInfo.MMS_IMGDOWNLOAD_EXPIRE = Integer.parseInt(mms_imgdown_expire);
				} 
				
				String mms_imgdown_cachecount = String.valueOf(hmSetService.get(ConfigDefine.WT_IMG_CACHE_CNT));
				if(hmSetService.get(ConfigDefine.WT_IMG_CACHE_CNT) != null) {
					ConfigInfo.MMS_IMGDOWNLOAD_CACHECOUNT = Integer.parseInt(mms_imgdown_cachecount);
				}
				
				//mmsmo extend
				
				String mmsmo_file_path = hmSetService.get(ConfigDefine.WT_FILE_PATH_MO);
				if(mmsmo_file_path != null) {
					ConfigInfo.MMSMO_FILE_PATH = mmsmo_file_path;
				} 
				
				String is_mmsmo_file_encryption = hmSetService.get(ConfigDefine.WT_FILE_ENCRYPTION_MO);
				if(is_mmsmo_file_encryption != null) {
					ConfigInfo.IS_MMSMO_FILE_ENCRYPTION = is_mmsmo_file_encryption.equals("Y") ? true : false;
				} 
				
				String mmsmo_security_config = hmSetService.get(ConfigDefine.WT_SECURITY_CONFIG_MO);
				if(mmsmo_security_config != null) {
					ConfigInfo.MMSMO_SECURITY_CONFIG = mmsmo_security_config;
				}

	
				String is_mmsmo_file_header = hmSetService.get(ConfigDefine.WT_FILE_HEADER_MO);
				if(is_mmsmo_file_header != null) {
					ConfigInfo.IS_MMSMO_FILE_HEADER = is_mmsmo_file_header.equals("Y") ? true : false;
				} 
				
			}
			
		}
		
		//GET SESSION
		
		query_id = "ai.get_config_sessions";
		// The session query uses the session table from db_logic with the same WID key.
		HashMap<String, String> hmGetSession = new HashMap<String, String>();
		hmGetSession.put("TNAME", db_logic.sessionTableName);
		hmGetSession.put("CNAME", ConfigInfo.WT_WID);
		
		
		List<HashMap<String, String>> list_session = db_logic.select(query_id, hmGetSession);
		
		// Unlike the master select, an empty session list is accepted. Zero rows leave the
		// ConfigInfo session lists, ResourceManager and the snapshot fields unchanged.
		if(list_session == null) {
			logSys.error("[CM-1003]select fail. err=["+db_logic.getErrMsg()+"]");
			db_logic.getErrCodeType();
			return -1;
		}
		
		
		// Groups sessions by lowercase service type. Each value maps a session key to its
		// SessionBean.
		Hashtable<String, Hashtable<String, SessionBean>> htSessions = new Hashtable<String, Hashtable<String, SessionBean>>(); // 서비스별 세션
		
		for(int i=0; i<list_session.size(); i++) {
			HashMap<String, String> hmSetSession = (HashMap<String, String>) list_session.get(i);
			
			Hashtable<String, SessionBean> ht_session = new Hashtable<String, SessionBean>();
			SessionBean session = new SessionBean();
			
			// String.valueOf turns a missing column into the text "null". A missing IP becomes
			// "null", and a missing TABLE_SEQ, CPS or RATIO makes parseInt throw.
			String class_id = String.valueOf(hmSetSession.get("CLASSID"));
			String table_num = String.valueOf(hmSetSession.get("TABLE_SEQ"));
			String ip = String.valueOf(hmSetSession.get("IP"));
			String port = String.valueOf(hmSetSession.get("PORT"));
			String id = String.valueOf(hmSetSession.get("ID"));
			String pwd = String.valueOf(hmSetSession.get("PASSWORD"));
			String cps = String.valueOf(hmSetSession.get("CPS"));
			String ratio = String.valueOf(hmSetSession.get("RATIO"));
			
			session.setClassId(class_id);
			session.setTableSeq(Integer.parseInt(table_num));
			session.setIp(ip);
			session.setPort(port);
			session.setId(id);
			// With encryption on, the stored value is treated as encrypted: it is decrypted into
			// NPwd and kept as EPwd. With encryption off, it is plain and EPwd is computed from
			// it.
			if(ConfigInfo.IS_AGENT_USE_ENCRYPTION) {
				session.setNPwd(agent_encrypt.getDecryptedString(pwd));
				session.setEPwd(pwd);
			} else {
				
				session.setNPwd(pwd);
				try {
					session.setEPwd(agent_encrypt.encrypt(pwd));
				} catch (GeneralSecurityException e) {
					// If encryption fails, EPwd stays unset and the load continues with this
					// session.
					System.out.println("can't encode password. E=["+e.getMessage()+"]");
				}
			}
			session.setCps(Integer.parseInt(cps));
			session.setSendRatio(Integer.parseInt(ratio));
			
			
			// The key is the uppercased type, "-", the id and "@", so id "user1" gives
			// "SMS-user1@". Two rows with the same id in one service collapse, and the last one
			// wins.
			if(hmSetSession.get(ConfigDefine.WT_SERVICE_TYPE).equalsIgnoreCase("sms")) {
				if(htSessions.containsKey("sms")) {
					// The table already built for this service replaces the fresh one from above,
					// so every row of a service lands in one table.
					ht_session = htSessions.get("sms");
				}
				ht_session.put("sms".toUpperCase()+"-"+session.getId()+"@", session);
				htSessions.put("sms", ht_session);
			} else if(hmSetSession.get(ConfigDefine.WT_SERVICE_TYPE).equalsIgnoreCase("mms")) {
				if(htSessions.containsKey("mms")) {
					ht_session = htSessions.get("mms");
				}
				ht_session.put("mms".toUpperCase()+"-"+session.getId()+"@", session);
				htSessions.put("mms", ht_session);
				
			}
		}
		
		
		if(htSessions.containsKey("sms")) {
			
			Hashtable<String, SessionBean> ht_session = new Hashtable<String, SessionBean>();
			ht_session = htSessions.get("sms");
			// ConfigInfo and ResourceManager receive the same table object. The field gets a
			// shallow clone, so its membership is separate but its SessionBean objects are shared.
			ConfigInfo.setHtSessionList(ht_session, "sms");
			ResourceManager.putSession("sms", ht_session);
			mHtSMSSession = (Hashtable<String, SessionBean>) ht_session.clone();
		}
		
		if(htSessions.containsKey("mms")) {
			
			Hashtable<String, SessionBean> ht_session = new Hashtable<String, SessionBean>();
			ht_session = htSessions.get("mms");
			ConfigInfo.setHtSessionList(ht_session, "mms");
			ResourceManager.putSession("mms", ht_session);
			mHtMMSSession = (Hashtable<String, SessionBean>) ht_session.clone();
		}
		
		logSys.info("Config setting from DB complete.");
		
		// Runs after both snapshots are refreshed and before any log reconfiguration.
		makeFile();
		
		
		if(is_log_changed) {
			// Rebuilds logging on the new path: clear, then level, mode, sys prefix and
			// redirection, and finally rebinds ConfigInfo, the module logger and logSys to the new
			// sys logger.
			LogPool.pathRoot(ConfigInfo.LOG_SET_PATH);
			LogPool.clear();
			LogPool.level(ConfigInfo.LOG_SET_LEVEL);
			LogPool.setMode(LogPool.MODE_SIMPLE);
			LogPool.sysPrefix("sys");
			LogPool.getSysLogger().levelRedirection(ConfigInfo.LOG_SET_REDIRECTION);
			
			ConfigInfo.setLog(LogPool.getSysLogger());
			mLogModule.setLogger(mModuleName);
			logSys = new AgentLog(LogPool.getSysLogger());
			// Resetting is local only; the next call recomputes the flag from the path already
			// stored in ConfigInfo.
			is_log_changed = false;	
		}
		
		// Runs after any logger switch, so the settings dump goes to the current log.
		ConfigInfo.writeLog();
		
		n_res = 1;
		return n_res;
	}
	
	/**
	 * Empties the six table lists of one service, matching "sms" or "mms" in any letter case. Any
	 * other value does nothing, and a null argument throws NullPointerException.
	 */
	public void clearTableList(String module_type)
	{
		if(module_type.equalsIgnoreCase("sms")) {
			ConfigInfo.SMS_TABLE_SEND.clear();
			ConfigInfo.SMS_TABLE_LOG.clear();
			ConfigInfo.SMS_TABLE_PCB.clear();
			ConfigInfo.SMS_TABLE_SPAM.clear();
			ConfigInfo.SMSMO_TABLE_RECV.clear();
			ConfigInfo.SMS_LOG_INTERVAL.clear();
		} else if(module_type.equalsIgnoreCase("mms")) {
			ConfigInfo.MMS_TABLE_SEND.clear();
			ConfigInfo.MMS_TABLE_LOG.clear();
			ConfigInfo.MMS_TABLE_PCB.clear();
			ConfigInfo.MMS_TABLE_SPAM.clear();
			ConfigInfo.MMSMO_TABLE_RECV.clear();
			ConfigInfo.MMS_LOG_INTERVAL.clear();
		}
		
	}
	
	
    //test
 
    public static void main(String[] args)
    {
    	try 
    	{
	    	// Both the config and process_id system properties are required, otherwise it prints
	    	// usage and stops.
	    	String config_file = System.getProperty("config");
	    	String process_id = System.getProperty("process_id");
	    	if ( config_file == null || process_id == null) {
	    		Util.llog("Usage : java  -Dprocess_id=name -Dconfig=config_file "+XMain.class.getName());
	            return;
	    	}
	
	    	// File config must be initialized, registered and reloaded in this order. Each failure
	    	// returns without a message here.
	    	if ( ConfigInfo.initialize(config_file, process_id) < 0 ) {
	    		return;
	    	}
	    	
			if(Config.addConfig(config_file)<0){
				return;
			}
			
			if(!ConfigInfo.reload()){
				return;
			}
	
			// Logging is set up from the file config before the first writeLog, so the dump has a
			// target.
			LogPool.pathRoot( ConfigInfo.LOG_SET_PATH );
			LogPool.level( ConfigInfo.LOG_SET_LEVEL );
			LogPool.setMode( LogPool.MODE_SIMPLE );
			LogPool.sysPrefix("sys");
			LogPool.getSysLogger().levelRedirection( ConfigInfo.LOG_SET_REDIRECTION );
			
			ConfigInfo.setLog(LogPool.getSysLogger());
			
			ConfigInfo.writeLog();
			
			int n_res;
			
			// The data source uses the DB settings loaded from the file config, not from the
			// database, together with the bundled mapper resource.
			n_res = MybatisDBPool.addDataSourceInfo(ConfigInfo.DB_DRIVER, 
					ConfigInfo.DB_URL, 
					ConfigInfo.DB_USER, 
					ConfigInfo.DB_PASS, 
					ConfigInfo.DB_MAX_ACTIVE, 
					ConfigInfo.DB_MAX_IDLE, 
					ConfigInfo.DB_VALIDATION_QUERY, 
					"/priralio/repository/mybatis.xml", 
					false);
			
			if(n_res < 0) {
				Util.llog("can't create datasource. err=["+MybatisDBPool.getLastErrorMessage()+"]");
				return;
			}


			String mapper_file = "";

			// The extra mapper path is built from HOME_DIR, SCHEMA_TYPE and the lowercased vendor
			// name. For example, HOME_DIR "/opt/ag", SCHEMA_TYPE "x" and vendor "Oracle" give
			// "/opt/ag/conf/agentinfo/x/sql-agentinfo-oracle-mybatis.xml".
			if( ConfigInfo.IS_AGENT_USE_AGENTINFO || ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
				mapper_file = ConfigInfo.HOME_DIR + "/conf/agentinfo/" 
						+ ConfigInfo.SCHEMA_TYPE + "/sql-agentinfo-"			
						+ ConfigInfo.DB_VENDOR_NAME.toLowerCase() + "-mybatis.xml";		
				n_res = MybatisDBPool.addMappers(mapper_file);
				
				if(n_res < 0) {
					Util.llog("can't find mapper file=["+mapper_file+"]");
					return;
				}		
			}
			
			DBLogicMyBatis mDBLogic = new DBLogicMyBatis(3);
			
			// A failed session exits the process with status 0 rather than returning.
			n_res = mDBLogic.getSession();
			if(n_res < 0) {
				Util.llog("dblogic error");
				System.exit(0);
			}
			
			ConfigFromDB cfdb = new ConfigFromDB();
			// The load result is ignored; the second writeLog shows the state after the load
			// either way.
			cfdb.getConfigFromDB(mDBLogic);
			
			ConfigInfo.writeLog();
			
    	}catch(Exception e){
    		// Any exception, including a NumberFormatException from the load, is only printed.
    		e.printStackTrace();
        }
    }
   
}
