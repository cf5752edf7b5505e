/*
 * Holds one MyBatis session per instance and uses it to set up and query a message agent's tables
 * for one module type. setTable reads the table names, column names and service flags for that
 * module from ConfigInfo, and with MySQL it may also open a session and raise the send table's
 * auto_increment. A getSession variant must succeed before any query or create method runs,
 * because those methods use sqlSession directly. The create methods check each table and then
 * either create it with its indexes or pass it to SchemaManager for altering. select, update,
 * delete and insert run statement ids prefixed with moduleName, and the last three also report
 * elapsed time to SendSpeedCounter.
 */
package priralio.common.db;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.AIDBField;
import priralio.common.db.field.MMSDBField;
import priralio.common.db.field.PIDBField;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.AgentLog;
import priralio.common.util.ModuleDef;
import priralio.common.util.SchemaManager;

import org.apache.ibatis.executor.BatchResult;

import yoyozo.logx.LogPool;
import yoyozo.mybatis.MybatisDBPool;
import yoyozo.mybatis.SqlSessionx;
import yoyozo.sql.error.DBErrorType;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class DBLogicMyBatis {

	/**
	 * checkTable returns these negative codes; createTable takes ERROR_NOT_EXIST_TABLE as the cue
	 * to create the table and turns ERROR_UNKNOWN into -1.
	 */
	public static final int		ERROR_NOT_EXIST_TABLE		= -1;
	public static final int		ERROR_UNKNOWN				= -100;
	
	
	/**
	 * Keys of the parameter maps given to mapped statements: TABLE_NAME holds the target table and
	 * COLUMN_NAME the column list, which is "*" in the checks here.
	 */
	public static final String TABLE_NAME = "TNAME";
	public static final String FROM_TNAME = "FROM_TNAME";
	public static final String TO_TNAME = "TO_TNAME";
	public static final String COLUMN_NAME = "CNAME";
	
	AgentLog logSys = new AgentLog(LogPool.getSysLogger());
	
	/**
	 * True only after getBatchSession. While it is set, commit flushes queued statements first,
	 * and update, delete and insert return 1 whatever the statement reported.
	 */
	boolean isBatch = false;
	
    /**
     * The instance owns this one session. Each getSession variant closes the old session before it
     * stores a new one.
     */
    SqlSessionx sqlSession = null;

    SchemaManager mSchemaManager = new SchemaManager();
	
	// =================================================
	// = 서비스별 설정값
    
	SendSpeedCounter artCounter = SendSpeedCounter.getInstance();
	
	// =================================================
	// = Send 테이블 관련
	
	public int tableIndex = 0;
	
	/**
	 * setTable overwrites this value; the default 4 matches none of the four branches there.
	 */
	public int moduleType = 4;
	/**
	 * Recomputed from the module type in setTable. It prefixes every statement id built here, for
	 * example "<moduleName>.create_send_table", and only the values "sms" and "mms" send timings
	 * to the speed counter.
	 */
	public String moduleName = "";
	
	public boolean isUseServiceMT = false;
	public boolean isUseServiceMO = false;
	public boolean isUseSpamFilter = false;
	public boolean isUsePcbFilter = false;
	public boolean isUseResend = false;
	/**
	 * Both flags come from the module's log interval setting: "unuse" turns isUsingLogTable off,
	 * and "month" turns isDivideLogTable on, which gives log tables a "_yyyyMM" suffix.
	 */
	public boolean isDivideLogTable = false;
	public boolean isUsingLogTable = false;

	public boolean isUseWebTemplate = false;
	
	public String sendTableName = "";
	public String logTableName = "";
	public String logMainTableName = "";
	public String spamTableName = "";
	public String pcbTableName = "";
	public String resendTableName = "";
	public String statmonTableName = "";
	public String statdayTableName = "";
	public String moTableName = "";
	public String moMapTableName = "";
	public String watchDogTableName = "";
	/**
	 * Kept wrapped in single quotes so it can go straight into SQL text as a literal.
	 */
	public String watchDogFlag = "";


	/**
	 * Column names of the current module. resultTimeName and date14Name are also the map keys
	 * whose values update and select rewrite for Mssql.
	 */
	public String pkName = "";
	public String msgName = "";
	public String sendDateName = "";
	public String resultTimeName = "";
	public String date14Name = "";
	
	// for Web Template
	public String clientIDMapTableName = "";
	public String masterTableName = "";
	public String sessionTableName = "";
	public String sendstatTableName = "";
	public String failcntTableName = "";
	public String failcntallTableName = "";
	public String succrateTableName = "";
	public String sendspeedTableName = "";
	public String sendspeedallTableName = "";
	public String errhistoryTableName = "";
	
	// =================================================
	
	
	public boolean isNullSession() {
		if( sqlSession == null ) {
			return true;
		}
		
		return false;
	}
	
	public DBLogicMyBatis() {
	}
	
	/**
	 * Same as setTable(module_type, 1), so it uses the first configured table set. It may open a
	 * session when the MySQL auto_increment reset is enabled.
	 */
	public DBLogicMyBatis(int module_type) {
		setTable(module_type, 1);
	}
	
	public DBLogicMyBatis(int module_type, int table_num) {
		setTable(module_type, table_num);
	}

	
	/**
	 * Get session from Mybatis DBPool and setting autocommit option
	 * @return
	 */
    public int getSession() {
    	// Closing first means a repeated call does not hold two pooled sessions.
    	if( sqlSession != null ) {
    		sqlSession.close();
    	}
    	
    	// The flag is cleared before the pool call, so a flag left by an earlier getBatchSession
    	// is gone even when acquisition fails.
    	isBatch = false;
        sqlSession = MybatisDBPool.getSqlSession();
        
        if( sqlSession == null ) {
            logSys.error("[CD-1001]can't get sql session. err=[%s]", MybatisDBPool.getLastErrorMessage());
        	return -1;
        }
        
		try {
			// Autocommit is set on both the wrapper and its JDBC connection. On failure the
			// session is closed, but the field still refers to it, so isNullSession reports false
			// afterwards.
			sqlSession.setAutoCommit(true);
			sqlSession.getConnection().setAutoCommit(true);
		} catch (SQLException e) {
            logSys.error("[CD-1001]can't setting autoCommit. err=[%s]", e.getMessage());
            sqlSession.close();
            return -1;
		}

        return 1;
    }
    
    /**
     * Get session from the named DB pool and setting autocommit option
     * @param db_pool_name
     * @return
     */
    public int getSession(String db_pool_name) {
    	if( sqlSession != null ) {
    		sqlSession.close();
    	}
    	
    	isBatch = false;
        // Works like getSession() but takes the session from the pool registered under
        // db_pool_name; setTable passes "webtemplate" here.
        sqlSession = MybatisDBPool.getSqlSession(db_pool_name);
        if( sqlSession == null ) {
            logSys.error("[CD-1001]can't get sql session. err=[%s]", MybatisDBPool.getLastErrorMessage());
        	return -1;
        }
        
		try {
			sqlSession.setAutoCommit(true);
			sqlSession.getConnection().setAutoCommit(true);
		} catch (SQLException e) {
            logSys.error("[CD-1001]can't setting autoCommit. err=[%s]", e.getMessage());
            sqlSession.close();
            return -1;
		}

        return 1;
    }
    
    /**
     * Get batch session with autocommit disabled to do batch job
     * @return
     */
    public int getBatchSession() {
    	if( sqlSession != null ) {
    		sqlSession.close();
    	}
    	
    	// The flag is set before the pool call, so it stays true even if no session is obtained.
    	isBatch = true;
		sqlSession = MybatisDBPool.getSqlBatchSession();
        if( sqlSession == null ) {
            logSys.error("[CD-1001]can't get sql batch session. err=[%s]", MybatisDBPool.getLastErrorMessage());
        	return -1;
        }
		
		try {
			// Only the JDBC connection's autocommit is turned off, so queued work reaches the
			// database only through commit.
			sqlSession.getConnection().setAutoCommit(false);
		} catch (SQLException e) {
            logSys.error("[CD-1001]can't setting autoCommit. err=[%s]", e.getMessage());
            sqlSession.close();
            return -1;
		}
        
        return 1;
    }
    
    public String getErrMsg() {
    	// With no session held, the pool's last error message explains why acquisition failed.
    	// getErrCode then returns "" and getErrCodeType returns null.
    	if( sqlSession == null ) {
    		return MybatisDBPool.getLastErrorMessage();
    	}
    	
    	return sqlSession.getErrMsg();
    }
    
    
    public String getErrCode() {
    	if( sqlSession == null ) {
    		return "";
    	}
    	
    	return sqlSession.getErrCode();
    }
    
    public DBErrorType getErrCodeType() {
    	if( sqlSession == null ) {
    		return null;
    	}
    	
    	return sqlSession.getErrCodeType();
    }
    
    public void close() {
    	if( sqlSession != null ) {
    		sqlSession.close();
    	}
    }
    
    public int commit() {
    	// In batch mode the queued statements are flushed before committing. A null flush result
    	// returns -1 and skips the commit, so the work stays pending until rollback or close.
    	if( isBatch == true ) {
        	List<BatchResult> runcheck = sqlSession.flushStatements();
        	if( runcheck == null ) {
        		return -1;
        	}
    	}
    	
    	sqlSession.commit();
    	return 1;
    }
    
    public void rollback() {
    	sqlSession.rollback();
    }

    public long lastActiveTime() {
    	return sqlSession.getLastActiveTime();
    }
    
    public long getElapseTime() {
    	return sqlSession.getElapseTime();
    }
    
    public void setTable(int module_type) {
    	setTable(module_type, 1);
    }
    
	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public void setTable(int module_type, int table_seq) {
		// table_seq is 1-based: seq 1 reads element 0 of every ConfigInfo list used below.
		tableIndex = table_seq-1;
		moduleType = module_type;
		
		moduleName = ModuleDef.convertTypeToName(moduleType);
		
		// Types 0 to 3 each fill their own group of names and flags. Fields a branch does not set,
		// such as the log table fields for type 2, keep the values from an earlier call. Any other
		// type changes only the index, type, name and watchdog fields.
		if( moduleType == 0 ) {
			// initial SMS Table
			sendTableName = ConfigInfo.SMS_TABLE_SEND.get(tableIndex);
			logTableName = ConfigInfo.SMS_TABLE_LOG.get(tableIndex);
			spamTableName = ConfigInfo.SMS_TABLE_SPAM.get(tableIndex);
			pcbTableName = ConfigInfo.SMS_TABLE_PCB.get(tableIndex);
			resendTableName = ConfigInfo.SMS_TABLE_RESEND.get(tableIndex);
			moTableName = ConfigInfo.SMSMO_TABLE_RECV.get(tableIndex);
			moMapTableName = ConfigInfo.SMSMO_TABLE_RECVMAP.get(tableIndex);

			// Example: "month" gives isUsingLogTable=true and isDivideLogTable=true, "unuse" gives
			// false and false, and any other value gives one undivided log table.
			isUsingLogTable = !ConfigInfo.SMS_LOG_INTERVAL.get(tableIndex).equals("unuse");
			isDivideLogTable = ConfigInfo.SMS_LOG_INTERVAL.get(tableIndex).equals("month");

			isUseServiceMT = ConfigInfo.IS_AGENT_USE_SMS;
			isUseServiceMO = ConfigInfo.IS_AGENT_USE_SMSMO;
			isUseSpamFilter = ConfigInfo.IS_SMS_SPAM_FILTER;
			isUsePcbFilter = ConfigInfo.IS_SMS_PCB_FILTER;
			isUseResend = ConfigInfo.IS_SMS_RESEND;

			pkName = SMSDBField.TR_NUM;
			msgName = SMSDBField.TR_MSG;
			sendDateName = SMSDBField.TR_SENDDATE;
			resultTimeName = SMSDBField.TR_RSLTDATE;
			date14Name = "DATE14";
			
		} else if( moduleType == 1 ) {
			sendTableName = ConfigInfo.MMS_TABLE_SEND.get(tableIndex);
			logTableName = ConfigInfo.MMS_TABLE_LOG.get(tableIndex);
			spamTableName = ConfigInfo.MMS_TABLE_SPAM.get(tableIndex);
			pcbTableName = ConfigInfo.MMS_TABLE_PCB.get(tableIndex);
			resendTableName = ConfigInfo.MMS_TABLE_RESEND.get(tableIndex);
			moTableName = ConfigInfo.MMSMO_TABLE_RECV.get(tableIndex);

			isUsingLogTable = !ConfigInfo.MMS_LOG_INTERVAL.get(tableIndex).equals("unuse");
			isDivideLogTable = ConfigInfo.MMS_LOG_INTERVAL.get(tableIndex).equals("month");

			isUseServiceMT = ConfigInfo.IS_AGENT_USE_MMS;
			isUseServiceMO = ConfigInfo.IS_AGENT_USE_MMSMO;
			isUseSpamFilter = ConfigInfo.IS_MMS_SPAM_FILTER;
			isUsePcbFilter = ConfigInfo.IS_MMS_PCB_FILTER;
			isUseResend = ConfigInfo.IS_MMS_RESEND;
			
			pkName = MMSDBField.MSGKEY;
			msgName = MMSDBField.MSG;
			sendDateName = MMSDBField.REQDATE;
			resultTimeName = MMSDBField.REPORTDATE;
			date14Name = "DATE14";
			
		} else if( moduleType == 2 ) {
			// initial push Table
			sendTableName = ConfigInfo.PI_TABLE_SEND.get(tableIndex);

			isUsingLogTable = false;
			isDivideLogTable = false;
			isUseServiceMT = ConfigInfo.IS_AGENT_USE_PI;
			isUseServiceMO = false;
			
			pkName = PIDBField.TR_NUM;
			resultTimeName = PIDBField.TR_RSLTDATE;
			date14Name = "DATE14";
	
		} else if( moduleType == 3 ) {
			// initial web template Table
			clientIDMapTableName = ConfigInfo.WT_TABLE_CLIENTIDMAP.get(tableIndex);
			masterTableName = ConfigInfo.WT_TABLE_MASTER.get(tableIndex);
			sessionTableName = ConfigInfo.WT_TABLE_SESSION.get(tableIndex);
			sendstatTableName = ConfigInfo.WT_TABLE_SENDSTAT.get(tableIndex);
			failcntTableName = ConfigInfo.WT_TABLE_FAILCNT.get(tableIndex);
			failcntallTableName = ConfigInfo.WT_TABLE_FAILCNTALL.get(tableIndex);
			succrateTableName = ConfigInfo.WT_TABLE_SUCCRATE.get(tableIndex);
			sendspeedTableName = ConfigInfo.WT_TABLE_SENDSPEED.get(tableIndex);
			sendspeedallTableName = ConfigInfo.WT_TABLE_SENDSPEEDALL.get(tableIndex);
			errhistoryTableName = ConfigInfo.WT_TABLE_ERRHISTORY.get(tableIndex);
			
			isUseWebTemplate = ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE;

			pkName = AIDBField.CLIENTID;
			resultTimeName = AIDBField.UPDATE_DATE;
			date14Name = "DATE14";
	
		}
		
		watchDogTableName = ConfigInfo.WATCHDOG_TABLE_NAME;
		// Example: a flag of Y is stored as 'Y'.
		watchDogFlag = new StringBuilder("'").append(ConfigInfo.WATCHDOG_FLAG).append("'").toString();
		
		
		// setting auto increment at mysql db.
        if( "Mysql".equals(ConfigInfo.DB_VENDOR_NAME) && ConfigInfo.IS_MYSQL_AUTOINCREMENT_RESET) {
        	int n_res = 0;
        	// With the web template agent enabled, the reset runs through the "webtemplate" pool
        	// instead of the default one.
        	if( ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE ) {
                if( getSession("webtemplate") < 0 ) {
                    return;
                }
        		
                n_res = setAutoIncrement();
                if( n_res < 0 ) {
                	logSys.error("[CD-1002]can't setAutoIncrement. E=[%s]", getErrMsg());
                	return;
                }
        	} else {
                if( getSession() < 0 ) {
                    return;
                }
                n_res = setAutoIncrement();
                if( n_res < 0 ) {
                	logSys.error("[CD-1002]can't setAutoIncrement. E=[%s]", getErrMsg());
                	return;
                }
        	}
			
		}

	}

	/**
	 * using Mybatis Executor to get table max value
	 */
	int getMaxValue(String query_id, String tname) {
		// Returned when the query gives a null or empty list or a null first row.
		int maxValue = 1;
		
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(TABLE_NAME, tname);
        
        List<HashMap<String, Object>> list = sqlSession.selectList( query_id, data );
        if( list != null && list.size() > 0 ) {
        	data = list.get(0);
        	if( data != null ) {
        		// Every column of the first row is parsed in turn and the last one parsed is
        		// returned.
        		Iterator<String> iter = data.keySet().iterator();
        		while(iter.hasNext()) {
        			maxValue = Integer.parseInt(String.valueOf(data.get(iter.next())));
        		}
        		
        		return maxValue;
        	}        	
        }
        
        return maxValue;
	}

	/**
	 * setting mysql's auto_increment value according to max value of table
	 * @return
	 */
	int setAutoIncrement() {
		int maxValue = 1;
		int n_res = 0;
		
    	// Example: moduleName "sms" gives the id "sms.select_auto_increment"; the same id serves
    	// the send table and every log table.
    	String query_id = new StringBuilder(String.valueOf(moduleName)).append(".select_auto_increment").toString();
        maxValue = getMaxValue(query_id, sendTableName);

        // max value of send/send_log table
        if( isDivideLogTable ) {
        	// divided log tables of this month and last month
        	Calendar cal = Calendar.getInstance();
        	
            // i=0 reads the current month's log table and i=1 the previous month's; older monthly
            // tables are not read.
            for( int i = 0; i < 2; i++ ) {
                String yyyyMM = Timex.toFormat(cal.getTimeInMillis(), "yyyyMM");
                
                String tableName = new StringBuilder(String.valueOf(logTableName)).append("_").append(yyyyMM).toString();
                int temp = getMaxValue(query_id, tableName);
                if( temp > maxValue ) {
                	maxValue = temp;
                }
                
                cal.add(Calendar.MONTH, -1);
            }
        } else {
        	int temp = getMaxValue(query_id, logTableName);
            if( temp > maxValue ) {
            	maxValue = temp;
            }
        }

        // set auto_increment on table
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put(TABLE_NAME, sendTableName);

        query_id = new StringBuilder(String.valueOf(moduleName)).append(".select_status_from_send").toString();
        // The status row of the send table supplies the current Auto_increment value for
        // comparison.
        List<HashMap<String, String>> list = sqlSession.selectList(query_id, hm);

        if( list != null && list.size() > 0 ) {
        	HashMap<String, String> data = list.get(0);
        	int temp = Util.atoi(String.valueOf(data.get("Auto_increment")));
        	// Example: send max 120, this month's log 300, last month's 250, so maxValue is 300. A
        	// current Auto_increment of 280 is updated to 301; a value of 400 is left unchanged
        	// and n_res stays 0.
        	if( temp <= maxValue ) {
        		query_id = new StringBuilder(String.valueOf(moduleName)).append(".update_auto_increment").toString();
        		// pkName doubles as the parameter key that carries the new counter value.
        		hm.put(pkName, maxValue+1);
        		n_res = sqlSession.update(query_id, hm);
        		if( n_res >= 0 ) {
        			logSys.info("auto_increment update. K=[%s]", String.valueOf(maxValue+1));
        		}
        	}
        }


        // Returns 0 when no update was needed or no status row came back; otherwise it returns the
        // update's result.
        return n_res;
	}

	public int checkTable(String tname) {
		
        List<HashMap<String, String>> list = null;
        
        HashMap<String, String> hm = new HashMap<String, String>(); 
        hm.put(TABLE_NAME, tname);
        hm.put(COLUMN_NAME, "*");
        
        String query_id = new StringBuilder(String.valueOf(moduleName)).append(".try_select_one_row").toString();
        
        // On success the row count is returned, so an empty table gives 0, which createTable still
        // counts as existing.
        list = sqlSession.selectList(query_id, hm);
        if( list == null ) {
            logSys.debug(new StringBuilder("errcode=").append(sqlSession.getErrCode()).toString());
            // Only error code "F0005" counts as a missing table; any other failure returns
            // ERROR_UNKNOWN.
            if( "F0005".equals(sqlSession.getErrCode()) ) {
                logSys.warn("table=[%s] doesn't exist", tname);
                return ERROR_NOT_EXIST_TABLE;
            } else {
                logSys.error("[CD-1003]can't count table. ecode=[%s] err=[%s]", sqlSession.getErrCode(), sqlSession.getErrMsg());
                return ERROR_UNKNOWN;
            }
        } 

        return list.size();

	}

	/**
	 * 테이블 컬럼을 비교해서 존재하지 않으면 컬럼을 추가하는 함수
	 * @param tname
	 * @param create_table_id
	 * @return
	 */
	public int alterTable(String tname, String create_table_id) {
		
        HashMap<String, String> hm = new HashMap<String, String>(); 
        hm.put(TABLE_NAME, tname);
        hm.put(COLUMN_NAME, "*");
        
		// The create statement is rendered for this table name, so SchemaManager gets DDL text
		// rather than a statement id, together with the probe query id.
		String create_table_qurey = sqlSession.getSql(create_table_id, hm);
		// for windows, modify new_line
		create_table_qurey = create_table_qurey.replaceAll("\r\n", "\n");
		
		int n_res = mSchemaManager.alterTable(sqlSession, tname, create_table_qurey, new StringBuilder(String.valueOf(moduleName)).append(".try_select_one_row").toString());
		// A negative result is logged and returned unchanged; anything else counts as done.
		if( n_res < 0 ) {
            logSys.error("[CD-1003]can't alter table. n_res=[%s] err=[%s]", String.valueOf(n_res), sqlSession.getErrMsg());
		} else {
			logSys.info(new StringBuilder("alter table is completed -[").append(tname).append("]").toString());
		}
		
		return n_res;
	}
	
	public int createTable(String tname, String create_table_id, String create_index_id) {
        int n_res = 0;

        // If the table already exists, the call goes to alterTable and no index statements run;
        // indexes are created only with a new table.
        n_res = checkTable(tname);
        if( n_res >= 0 ) {
            return alterTable(tname, create_table_id);
        } else if( n_res == ERROR_UNKNOWN ) {
            return -1;
        } else if( n_res == ERROR_NOT_EXIST_TABLE ) {
            // table doesn't exist, so create it
        } else {
        	// Reached only for negative codes other than the two constants.
        	return 0;
        }

        HashMap<String, String> hm = new HashMap<String, String>(); 
        hm.put(TABLE_NAME, tname);
        
        // The create statement is found by id with only the table name as parameter.
        n_res = sqlSession.create(create_table_id, hm);
        if( n_res < 0 ) {
            logSys.error("[CD-1003]can't create table. qid=[%s] EC=[%s] err=[%s] P=[%s]", create_table_id, sqlSession.getErrCode(), sqlSession.getErrMsg(), hm);
            return -1;
            
        } else {
            logSys.info("create table=[%s]", tname);
        }
        
        // Table Composite Index Check
        if( create_index_id == null ) return 0;
        
        // The rendered index text is split on ';' and empty pieces are skipped. For example,
        // "A;B;" runs A and B. The first failure returns -1 and leaves the table and the indexes
        // made before it in place.
        String sqls = sqlSession.getSql(create_index_id, hm);
        String[] arrs = Util.explode(sqls, ";");
        for( int i = 0; i < arrs.length; i++ ) {
        	if( arrs[i].length() < 1 ) continue;
            
        	n_res = sqlSession.create(arrs[i]);
            if( n_res < 0 ) {
                logSys.error("[CD-1002]can't create index. err=[%s]", sqlSession.getErrMsg());
                return -1;
            } else {
                logSys.info("create index. query=[%s]", arrs[i]);
            }
        }
        
        return 0;
	}
	
	public String getQueryIDForCreatingLogTable() {
        String query_id = new StringBuilder(String.valueOf(moduleName)).append(".create_log_table").toString();
        
		HashMap<String, String> hm = new HashMap<String, String>(); 
		hm.put(TABLE_NAME, logTableName);
        // If the module's mapper renders nothing for create_log_table, the send table's create
        // statement is used for the log table.
        if( sqlSession.getSql(query_id, hm) == null ){
        	query_id = new StringBuilder(String.valueOf(moduleName)).append(".create_send_table").toString();
        }

        return query_id;
	}
	
	/**
	 * Example: logTableName L with a monthly split and "202X06" gives "L_202X06". Without the
	 * split, yyyyMM is ignored, which is why createLogTable can pass null.
	 */
	protected String getLogTableName(String yyyyMM) {
		if( isDivideLogTable == true ) {
			return new StringBuilder(String.valueOf(logTableName)).append("_").append(yyyyMM).toString();
		}

		return logTableName;
	}
	
	protected String getLogMainTableName(String yyyyMM) {
		if( isDivideLogTable == true ) {
			return new StringBuilder(String.valueOf(logMainTableName)).append("_").append(yyyyMM).toString();
		}

		return logTableName;
	}
	
	public int createLogTable() {
        int n_res = 0;
        String query_id = getQueryIDForCreatingLogTable();

        if (isDivideLogTable == true) {
            Calendar cal = Calendar.getInstance();
            // Starting two months back, the loop makes four tables: two months ago, last month,
            // this month and next month. Next month's table therefore exists before the month
            // changes.
            cal.add(Calendar.MONTH, -2);
            String yyyyMM = null;

            for (int i = 0; i < 4; i++) {
                yyyyMM = Timex.toFormat(cal.getTimeInMillis(), "yyyyMM");
                if ("sds".equals(ConfigInfo.SCHEMA_TYPE)) {
                    // For the "sds" schema the first two digits of the year are dropped, giving
                    // yyMM suffixes.
                    yyyyMM = yyyyMM.substring(2);
                }
                n_res = createTable(getLogTableName(yyyyMM), query_id, new StringBuilder(String.valueOf(moduleName))
                    .append(".create_log_table_indexes").toString());
                cal.add(Calendar.MONTH, +1);
            }

            // Only the last iteration's result is returned, so a failure in an earlier month is
            // overwritten.
            return n_res;
        }

        n_res = createTable(getLogTableName(null), query_id, new StringBuilder(String.valueOf(moduleName))
            .append(".create_log_table_indexes").toString());
        return n_res;
	}
    public int createLogTable(String yyyyMM) {
        // A null month is rejected, because with split tables it would produce a "_null" suffix.
        if (yyyyMM == null) {
            logSys.warn("K=[%s] yyyyMM=[%s] is invalid.", yyyyMM);
            return -1;
        }

        return createTable(getLogTableName(yyyyMM), getQueryIDForCreatingLogTable(), moduleName + ".create_log_table_indexes");
    }
    
    public int createLogMainTable(String yyyyMM) {
        if( yyyyMM == null ) {
            logSys.warn("K=[%s] yyyyMM=[%s] is invalid.", yyyyMM);
            return -1;
        }
        
        return createTable(getLogMainTableName(yyyyMM), getQueryIDForCreatingLogTable(), moduleName + ".create_log_table_indexes");
    }
    
	public int createSendTable() {
        return createTable(sendTableName, new StringBuilder(String.valueOf(moduleName)).append(".create_send_table").toString(), new StringBuilder(String.valueOf(moduleName)).append(".create_send_table_indexes").toString());
	}
	
	public int createWatchDogTable(){
        return createTable(watchDogTableName, "watchdog.create_watchdog_table", null);
	}
	
	public int createSpamTable() {
    	return createTable(spamTableName, new StringBuilder(String.valueOf(moduleName)).append(".create_spam_table").toString(), new StringBuilder(String.valueOf(moduleName)).append(".create_spam_table_indexes").toString());
	}
	
    public int createPcbTable() {
        return createTable(pcbTableName, new StringBuilder(String.valueOf(moduleName)).append(".create_pcb_table").toString(), new StringBuilder(String.valueOf(moduleName)).append(".create_pcb_table_indexes").toString());
    }
	
    public int createResendTable() {
    	return createTable(resendTableName, new StringBuilder(String.valueOf(moduleName)).append(".create_send_table").toString(), new StringBuilder(String.valueOf(moduleName)).append(".create_send_table_indexes").toString()); 	
    }
	
    public int createMOTable() {
        int n_res = 0;
        
        // The MO table result is returned unless the map step below runs and replaces it.
        n_res = createTable(moTableName, new StringBuilder(String.valueOf(moduleName)).append(".create_mo_table").toString(), new StringBuilder(String.valueOf(moduleName)).append(".create_mo_table_indexes").toString());
        if( n_res < 0 ) return n_res;
        
        // Only SMS (type 0) has an MO mapping table. It is created only when the mapper renders
        // SQL for create_mo_map_table.
        if( moduleType == 0 ) {
        	// mo mapping table for sms
        	HashMap<String, String> hm = new HashMap<String, String>();
        	hm.put(TABLE_NAME, moMapTableName);
        	
        	String querys = getSql(new StringBuilder(String.valueOf(moduleName)).append(".create_mo_map_table").toString(), hm);
        	if( querys != null ) {
                n_res = createTable(moMapTableName, new StringBuilder(String.valueOf(moduleName)).append(".create_mo_map_table").toString(), new StringBuilder(String.valueOf(moduleName)).append(".create_mo_map_table_indexes").toString());
                if( n_res < 0 ) return n_res;
        	}
        }
        
        return n_res;
    }
	
    public int createWtTable() {
        int n_res = 0;

        // The ten web template tables are created in a fixed order without indexes, and the method
        // stops at the first negative result.
        n_res = createTable(clientIDMapTableName, new StringBuilder(String.valueOf(moduleName)).append(".create_clientidmap_table").toString(), null);
        if( n_res < 0 ) return n_res;

        n_res = createTable(masterTableName, new StringBuilder(String.valueOf(moduleName)).append(".create_master_table").toString(), null);
        if( n_res < 0 ) return n_res;

        n_res = createTable(sessionTableName, new StringBuilder(String.valueOf(moduleName)).append(".create_session_table").toString(), null);
        if( n_res < 0 ) return n_res;

        n_res = createTable(sendstatTableName, new StringBuilder(String.valueOf(moduleName)).append(".create_sendstat_table").toString(), null);
        if( n_res < 0 ) return n_res;

        n_res = createTable(failcntTableName, new StringBuilder(String.valueOf(moduleName)).append(".create_failstat_table").toString(), null);
        if( n_res < 0 ) return n_res;

        n_res = createTable(failcntallTableName, new StringBuilder(String.valueOf(moduleName)).append(".create_failstatall_table").toString(), null);
        if( n_res < 0 ) return n_res;

        n_res = createTable(succrateTableName, new StringBuilder(String.valueOf(moduleName)).append(".create_succrate_table").toString(), null);
        if( n_res < 0 ) return n_res;

        n_res = createTable(sendspeedTableName, new StringBuilder(String.valueOf(moduleName)).append(".create_sendspeed_table").toString(), null);
        if( n_res < 0 ) return n_res;

        n_res = createTable(sendspeedallTableName, new StringBuilder(String.valueOf(moduleName)).append(".create_sendspeedall_table").toString(), null);
        if( n_res < 0 ) return n_res;
        
        n_res = createTable(errhistoryTableName, new StringBuilder(String.valueOf(moduleName)).append(".create_errhistory_table").toString(), null);
        if( n_res < 0 ) return n_res;
        
        return 0;
    }
    
	/**
	 * checking sql is healthy, using gettime query.
	 * @return
	 */
    public boolean checkConnection() {
    	// The connection counts as healthy only when the module's gettime statement returns
    	// exactly one row. A null result counts as zero rows and is logged.
    	String id = new StringBuilder(String.valueOf(moduleName)).append(".gettime").toString();
    	int cnt = 0;
    	
    	try {
    		List list = sqlSession.selectList(id);
	    	if( list != null ) {
	    		cnt = list.size();
	    	}
	    	
	    	if( cnt == 1 ) {
	    		return true;
	    		
	    	} else {
	    		logSys.error("[CD-1003]gettime count=[%s] err=[%s]", cnt, getErrMsg());
	    		return false;
	    	}
    		
    	} catch( Exception e ) {
    		return false;
    	}

    }

    //-------------------------------------
    // 함수명 : select
    // 기 능 : 테이블의 데이터를 읽습니다.
    // 인 자 : 
    //		Query : 쿼리스트링
    // Return value	HashMap<String, String>의 리스트로 SUCCESS/FAIL
    
    public List<HashMap<String, String>> select(String query_id, Map<String, String> hm) {

        // For Mssql, statement ids containing "select_data_to_expire" after the first character
        // have the date14Name value rewritten from Timex.toMillis14 form to yyyy-MM-dd HH:mm:ss.
        // This changes the caller's map in place.
        if( "Mssql".equals(ConfigInfo.DB_VENDOR_NAME) && query_id.indexOf("select_data_to_expire") > 0 ) {
            long time = Timex.toMillis14(hm.get(date14Name));
            hm.put(date14Name, Timex.toFormat(time, "yyyy-MM-dd HH:mm:ss"));
        }
    	
        return sqlSession.selectList(query_id, hm);
    }

    //-------------------------------------
    // 함수명 : update
    // 기 능 : 전송결과를 업데이트 합니다.
    // 인 자 : 
    //		Query : 쿼리스트링
    // Return value	INT로 반영된 갯수/FAIL -1
    
    public int update(String query_id, Map<String, String> hm) {
    	
    	// Same Mssql rewrite as select, for the resultTimeName value of "update_result"
    	// statements.
    	if( "Mssql".equals(ConfigInfo.DB_VENDOR_NAME) && query_id.indexOf("update_result") > 0 ) {
    		long time = Timex.toMillis14(hm.get(resultTimeName));
    		hm.put(resultTimeName, Timex.toFormat(time, "yyyy-MM-dd HH:mm:ss"));
    	}
    	
    	int n_res = sqlSession.update(query_id, hm);
    	
		// for agent info, count sendSpeed
		if( ConfigInfo.IS_AGENT_USE_AGENTINFO == true ) {
			// Elapsed time of the statement just run, with negatives clamped to 0. Any id
			// containing "delete" is recorded as dbDeleteNT even when it runs through update.
			long nt = sqlSession.getElapseTime();
			if( nt <= 0 ) nt = 0;

			if( query_id.contains("delete") ) {
				if( "sms".equals(moduleName ) ) {
					artCounter.countNT_SMS("dbDeleteNT", String.format("%d", nt));

				} else if( "mms".equals(moduleName) ) {
					artCounter.countNT_MMS("dbDeleteNT", String.format("%d", nt));
				}

			} else {
				if( "sms".equals(moduleName) ) {
					artCounter.countNT_SMS("dbUpdateNT", String.format("%d", nt));

				} else if( "mms".equals(moduleName) ) {
					artCounter.countNT_MMS("dbUpdateNT", String.format("%d", nt));
				}				
			}
			
		}

    	// Batch mode returns 1 after the timing is recorded; the real count is known only after
    	// commit flushes.
    	if( isBatch == true ) return 1;
    	
    	if( n_res < 0 ) {
            logSys.error("[CD-1003] update error. Q=[%s] P=[%s] Err=[%s]", query_id, hm, sqlSession.getErrMsg());
    	} 
    	
    	if( n_res == 0 ){
    		logSys.debug("[CD-1003] update is none. Q=[%s] P=[%s]", query_id, hm);
    	}
    	
    	return n_res;
    }
    
    public int delete(String query_id, Map<String, String> hm) {
    	int n_res = sqlSession.delete(query_id, hm);
    	
    	// Unlike update and insert, batch mode returns here before the timing step, so batched
    	// deletes add nothing to the speed counter.
    	if( isBatch == true ) return 1;
    	
    	if( n_res < 0 ) {
    		logSys.error("[CD-1003] delete error. Q=[%s] P=[%s] Err=[%s]", query_id, hm, sqlSession.getErrMsg());
    	}
    	
    	if( n_res == 0 ){
    		logSys.debug("[CD-1003] delete is none. Q=[%s] P=[%s]", query_id, hm);
    	}


		// for agent info, count sendSpeed
		if( ConfigInfo.IS_AGENT_USE_AGENTINFO == true ) {
			long nt = sqlSession.getElapseTime();
			if( nt <= 0 ) nt = 0;
			if( "sms".equals(moduleName ) ) {
				artCounter.countNT_SMS("dbDeleteNT", String.format("%d", nt));

			} else if( "mms".equals(moduleName) ) {
				artCounter.countNT_MMS("dbDeleteNT", String.format("%d", nt));
			}				
		}

    	return n_res;
    }
 
    public int insert(String query_id, HashMap<String, String> hm) {
    	int n_res = sqlSession.insert(query_id, hm);


		// for agent info, count sendSpeed
		if( ConfigInfo.IS_AGENT_USE_AGENTINFO == true ) {
			long nt = sqlSession.getElapseTime();
			if( nt <= 0 ) nt = 0;
			if( "sms".equals(moduleName ) ) {
				artCounter.countNT_SMS("dbInsertNT", String.format("%d", nt));

			} else if( "mms".equals(moduleName) ) {
				artCounter.countNT_MMS("dbInsertNT", String.format("%d", nt));
			}				
		}

    	if( isBatch == true ) return 1;
    	
    	if( n_res < 0 ) {
    		// Error code "I0001" is logged as a warning and returned as 0, so callers see "nothing
    		// inserted" rather than a failure.
    		if( "I0001".equals(sqlSession.getErrCode()) ) {
    			logSys.warn("[CD-1003] insert error. Q=[%s] P=[%s] Err=[%s]", query_id, hm, sqlSession.getErrMsg());
    			n_res = 0;
    		} else {
    			logSys.error("[CD-1003] insert error. Q=[%s] P=[%s] Err=[%s]", query_id, hm, sqlSession.getErrMsg());
    		}
    	}
    	
    	if( n_res == 0 ){
    		logSys.debug("[CD-1003] insert is none. Q=[%s] P=[%s]", query_id, hm);
    	}
    	
    	return n_res;
    }
    
    /**
     * Renders a statement's SQL without running it; callers here treat null as "no such
     * statement".
     */
    public String getSql(String query_id, HashMap<String, String> hm) {
    	return sqlSession.getSql(query_id, hm);
    }

}
