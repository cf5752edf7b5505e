/*
 * Runs the periodic housekeeping for one module and table set: expiring old send-table rows and
 * moving finished rows into log tables. The constructor picks the expiry hours, result code and
 * logger by module type. doPreparation then sets status 888002 or 888001 depending on whether the
 * expiry setting is usable. Each doNormal pass rebuilds tables once per calendar day, prunes the
 * duplicate checker and runs moveData and expireData, then checks the connection. doAbnormal
 * closes and reopens the mDBLogic session, clears the day marker so the next pass rebuilds, and
 * sets 888000 on success.
 */
package priralio.common.module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.db.field.MMSDBField;
import priralio.common.db.field.PIDBField;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.AgentLog;
import priralio.common.resource.ResourceManager;
import priralio.common.util.ModuleDef;

import yoyozo.logx.LogPool;
import yoyozo.queue.Que;
import yoyozo.template.Statex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class Carer extends Statex implements Runnable {
	/**
	 * Age in hours after which unfinished rows are expired; zero or less disables expiry and makes
	 * doPreparation set status 888002.
	 */
	int mExpireHour = 0;
	int mModuleType = 4; // undefined module type
	protected String mModuleName = "";
	/**
	 * Module-side result code handed to the code mapper in expire to get the stored result value.
	 */
	String mExpireCode = "";
	boolean mIsBatch = false;

	protected AgentLog mLogModule = new AgentLog();
	protected AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());

	/**
	 * yyyyMMdd of the last successful rebuild; an empty value forces a rebuild on the next
	 * doNormal.
	 */
	protected String mUpdatedDay = "";

	boolean mIsKeepingMaxValue = false;
	ArrayList<String> mQueryList = new ArrayList<String>();
	Hashtable<String, Que<HashMap<String,String>>> mHtTempQue = new Hashtable<String, Que<HashMap<String,String>>>();
	public int mTableSeq = 1;
	public DBLogicMyBatis mDBLogic = null;

	/**
	 * Time of the last expire select that returned no rows; expireData does nothing for 10 minutes
	 * after it.
	 */
	public long mLastExpireDate = 0;

	/**
	 * Refreshed after each row in moveData and expireData, so getSubLastLoopTime shows progress
	 * inside long loops.
	 */
	public long mSubLastLoopTime = System.currentTimeMillis();

	SendSpeedCounter artCounter = SendSpeedCounter.getInstance();

	boolean mIsFirstRun = false;

	public long getSubLastLoopTime() {
		return mSubLastLoopTime;
	}

	public Carer(int module_type,int table_seq) {
		mTableSeq = table_seq;
		mModuleType = module_type;
		mModuleName = ModuleDef.convertTypeToName(module_type);

		mDBLogic = new DBLogicMyBatis(mModuleType,mTableSeq);

		setName(mModuleName.toUpperCase() + this.getClass().getSimpleName());

		mLogSys.info("[%s] starts.",getName());



		// Only types 0, 1 and 2 set expiry, batch mode and logger; any other type keeps
		// mExpireHour 0, which doPreparation rejects.
		switch(mModuleType){
			case 0: // SMS
				mExpireHour = ConfigInfo.SMS_TIMEOUT_HOUR;
				mIsBatch = ConfigInfo.IS_SMS_DBUPDATE_BATCH;
				mExpireCode = "11";

				mLogModule.setLogger("sms");
				break;
			case 1: // MMS
				mExpireHour = ConfigInfo.MMS_TIMEOUT_HOUR;
				mIsBatch = ConfigInfo.IS_MMS_DBUPDATE_BATCH;
				mExpireCode = "3002";

				mLogModule.setLogger("mms");
				break;
			case 2: // PI
				mExpireHour = ConfigInfo.PI_TIMEOUT_HOUR;
				mIsBatch = ConfigInfo.IS_PI_DBUPDATE_BATCH;
				mExpireCode = "11";

				mLogModule.setLogger("pi");
				break;
		}

		mIsFirstRun = true;
		setStatus(888006);
	}


	public void doPreparation() {
		if(mExpireHour <= 0) {
			mLogSys.error("service = " +  mModuleName  + " " + "expireTime" + " in configuration is invalid.");
			setStatus(888002);
		}
		else {
			setStatus(888001);
		}

		if(ConfigInfo.IS_MYSQL_AUTOINCREMENT_RESET)
		{
			mIsKeepingMaxValue = true;
		}
		else {
			mIsKeepingMaxValue = false;
		}
	}

	public void run() {
		startStatex();
	}

	public void doNormal() {
		boolean b_res = false;

		// Holds on the first pass, after each day change and after doAbnormalForDB clears
		// mUpdatedDay; the marker advances only when the rebuild succeeds, so a failed rebuild is
		// retried.
		if(!mUpdatedDay.equals(Timex.toFormat("yyyyMMdd"))) {
			if(rebuildDBResources() < 0) {
				setStatus(888001);
				return;
			}

			mUpdatedDay =  Timex.toFormat("yyyyMMdd");

			if("mms".equals(mModuleName))
			{
				// The retry manager prune age is one day in milliseconds (86400 * 1000 =
				// 86,400,000).
				ResourceManager.getRetryMgr(mModuleName,mTableSeq).pruner(86400 * 1000);
			}
		}

		doNormalService();

		Util.sleep(2000);

		b_res = mDBLogic.checkConnection();
		if(!b_res){
			setStatus(888001);
			return;
		}
	}

	protected void doNormalService() {
		int n_res = 0;

		ResourceManager.getDupChecker(mModuleName,mTableSeq).pruner();

		// Without the send-table service there is nothing to move or expire, though the duplicate
		// checker is still pruned above.
		if(!mDBLogic.isUseServiceMT) return;

		if(mDBLogic.isUsingLogTable) {
			n_res = moveData();
			if(n_res < 0) {
				setStatus(888001);
				return;
			}
		}

		if(mExpireHour > 0) {
			n_res = expireData();

			if(n_res < 0) {
				setStatus(888001);
				return;
			}
		}
	}

	int expireData() {

		// Throttle: once a select finds nothing, the next ten minutes (600,000 ms) of passes skip
		// expiry; while rows keep turning up, every pass runs.
		if(System.currentTimeMillis() -mLastExpireDate < 10 * 60 * 1000 ) {
			return 0;
		}

		Hashtable<String,String> params = new Hashtable<String,String>();
		List<HashMap<String,String>> list = null;

		String query_id = mModuleName + ".select_data_to_expire";

		params.put("TNAME", mDBLogic.sendTableName);
		// Cutoff is now minus mExpireHour hours; with 24 it is 86,400,000 ms earlier, formatted as
		// a 14-digit timestamp.
		params.put("DATE14", Timex.toFormat14(System.currentTimeMillis() - 3600 * 1000 * mExpireHour));

		list = mDBLogic.select(query_id, params);

		long nt = 0;
		// Elapsed select time is clamped at zero and reported only for sms and mms.
		if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			nt = mDBLogic.getElapseTime();
			if(nt <=0) {
				nt = 0;
			}
			
			if("sms".equals(mModuleName)){
				artCounter.countNT_SMS("dbSelectNT", String.format("%d",nt));
			}
			else if("mms".equals(mModuleName)){
				artCounter.countNT_MMS("dbSelectNT", String.format("%d",nt));				
			}

		}

		int n_res = 0;

		if(list == null) {
			mLogSys.error("[CM-1003]can't [%s]. err=[%s]",query_id,mDBLogic.getErrMsg());
			return -1;
		}

		// Logs when the select took over 30 units of getElapseTime or returned rows.
		if(mDBLogic.getElapseTime() > 30 || list.size() > 0) {
			mLogModule.info("select data to expire. CNT=[%s] T=[%s]",list.size(),mDBLogic.getElapseTime());
		}

		for(int i=0;i<list.size();i++) {
			String msgkey = String.valueOf(list.get(i).get(mDBLogic.pkName));

			// The first negative result stops the loop, and the rest wait for a later pass.
			n_res = expire(msgkey);

			mSubLastLoopTime = System.currentTimeMillis();

			if(n_res < 0) {
				return n_res;
			}
		}

		if(list.size() == 0) {
			mLastExpireDate = System.currentTimeMillis();
		}

		return list.size();
	}

	int expire(String msgkey) {
		// Same code and telco values for every row; the map keys differ by module, and for any
		// other module only TNAME is set.
		String code = ResourceManager.getCodeMapper(mModuleName).convert("LGU",mExpireCode);
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");

		HashMap<String,String> hm = new HashMap<String,String>();

		if("sms".equals(mModuleName)) {
			hm.put(SMSDBField.TR_RSLTSTAT, code);
			hm.put(SMSDBField.TR_RSLTDATE, Timex.toFormat14());
			hm.put(SMSDBField.TR_NET, telco);
			hm.put(SMSDBField.TR_NUM,msgkey);
		}
		else if("mms".equals(mModuleName)) {
			hm.put(MMSDBField.RSLT,code);
			hm.put(MMSDBField.REPORTDATE,Timex.toFormat14());
			hm.put(MMSDBField.TELCOINFO,telco);
			hm.put(MMSDBField.MSGKEY,msgkey);
		}
		else if("pi".equals(mModuleName)) {
			// PI rows also get send status "2" and have their result date, network and device
			// columns set to null.
			hm.put(PIDBField.TR_SENDSTAT,"2");
			hm.put(PIDBField.TR_RSLTSTAT,code);
			hm.put(PIDBField.TR_RSLTDATE,null);
			hm.put(PIDBField.TR_NET,null);
			hm.put(PIDBField.TR_MODEL,null);
			hm.put(PIDBField.TR_LCDSIZE,null);
			hm.put(PIDBField.TR_MMS,null);
			hm.put(PIDBField.TR_SMART,null);
			hm.put(PIDBField.TR_NUM,msgkey);
		}

		hm.put("TNAME", mDBLogic.sendTableName);

		return updateResult(hm);
	}


	int updateResult(HashMap<String, String> param) {
		String query_id = mModuleName + ".update_result";
		int n_res = 0;

		n_res = mDBLogic.update(query_id, param);

		// A zero count is only warned about; it still logs the key as expired and returns 0, which
		// callers do not treat as a failure.
		if ( n_res == 0 ) {
			mLogSys.warn("update count is 0. Q=[%s] P=[%s]",query_id,param);
		}
		else if(n_res < 0) {
			mLogSys.error("can't update result. D=[%s] ecode=[%s] err=[%s]",param,mDBLogic.getErrCode(),mDBLogic.getErrMsg());
			return n_res;
		}

		mLogModule.info("K=[%s] is expired",param.get(mDBLogic.pkName));

		return n_res;
	}

	int moveData() {
		List<HashMap<String,String>> list = null;
		HashMap<String,String> hm = new HashMap<String,String>();
		hm.put("TNAME", mDBLogic.sendTableName);

		list = mDBLogic.select(mModuleName + ".select_data_to_move", hm);

		long nt = 0;
		if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {
			nt = mDBLogic.getElapseTime();
			if(nt <=0) {
				nt = 0;
			}
			
			if("sms".equals(mModuleName)){
				artCounter.countNT_SMS("dbSelectNT", String.format("%d",nt));
			}
			else if("mms".equals(mModuleName)){
				artCounter.countNT_MMS("dbSelectNT", String.format("%d",nt));				
			}

		}

		int n_res = 0;

		if(list == null) {
			mLogSys.error("[CM-1003]can't select data to move. err=[%s]",mDBLogic.getErrMsg());
			return -1;
		}

		if(mDBLogic.getElapseTime() > 30 || list.size() > 0) {
			mLogModule.info("select data to move. CNT=[%s] T=[%s]",list.size(),mDBLogic.getElapseTime());
		}

		for(int i=0;i<list.size();i++) {
			n_res =	move(list.get(i));
			mSubLastLoopTime = System.currentTimeMillis();
			if(n_res < 0) {
				return n_res;
			}
		}

		return list.size();
	}

	int addBatch(String query_id,HashMap<String,String> data) {
		mHtTempQue.get(query_id).push(data);
		return 0;
	}


	int move(HashMap<String, String> data) {
		int n_res = 0;
		String msgkey = String.valueOf(data.get(mDBLogic.pkName));
		String yyyyMM = null;

		String query_id = mModuleName + ".insert_into_msg_log";

		// Divided log tables are monthly: the first six characters of the send-date column give
		// yyyyMM, and for the "sds" schema the first two digits are dropped, leaving yyMM; that
		// suffix follows an underscore.
		if(mDBLogic.isDivideLogTable) {
			yyyyMM = data.get(mDBLogic.sendDateName).substring(0,6);

			if("sds".equals(ConfigInfo.SCHEMA_TYPE)) {
				yyyyMM =  yyyyMM.substring(2);
			}

			data.put("TO_TNAME", mDBLogic.logTableName + "_" + yyyyMM);
		}
		else {
			data.put("TO_TNAME", mDBLogic.logTableName);
		}

		data.put("FROM_TNAME", mDBLogic.sendTableName);

		// Insert into the log table; error code F0005 leads to creating the table for yyyyMM and
		// retrying, and any other failure returns.
		do {
			n_res = mDBLogic.insert(query_id, data);
			if(n_res > 0) {
				break;
			}
			// any error other than a missing log table aborts the move
			if( !"F0005".equals(mDBLogic.getErrCode())) {
				mLogSys.error("can't insert from sending data. K=[%s] UC=[%s] err=[%s]" , msgkey , String.valueOf(n_res) , mDBLogic.getErrMsg());
				return n_res;
			}

			// yyyyMM is still null here when log tables are not divided.
			n_res = mDBLogic.createLogTable(yyyyMM);
			if(n_res < 0) {
				mLogSys.error("[CM-1003][%s] can't create table.",msgkey);

				return -1;
			}
		} while(true);

		if(mDBLogic.getElapseTime() > 30) {
			mLogModule.info("insert into msg log. K=[%s] T=[%s]",String.valueOf(msgkey),String.valueOf(mDBLogic.getElapseTime()));
		}

		// The delete runs only after the insert succeeded, so a row is never removed from the send
		// table without its log copy.
		n_res = mDBLogic.update(mModuleName + ".delete_from_send_table", data);

		if(mDBLogic.getElapseTime() > 30) {
			mLogModule.info("delete from send table. K=[%s] T=[%s]",String.valueOf(msgkey),String.valueOf(mDBLogic.getElapseTime()));
		}

		// A zero delete count is returned as 0, which moveData does not treat as failure, so the
		// loop continues.
		if(n_res <= 0) {
			mLogSys.error("can't delete from sending data. K=[%s] UC=[%s] err=[%s]" , msgkey , String.valueOf(n_res) , mDBLogic.getErrMsg());
			return n_res;
		}

		return n_res;
	}


	int createTables() {

		int n_res = 0;



		// Returns the first negative result; otherwise the last create result, or 0 when no table
		// kind is enabled.
		if(mDBLogic.isUseServiceMT) {
			n_res = mDBLogic.createSendTable();
			if(n_res < 0) return n_res;

			if(mDBLogic.isUsingLogTable) {
				n_res = mDBLogic.createLogTable();
				if(n_res < 0) return n_res;
			}
		}

		if(mDBLogic.isUseResend) {
			n_res = mDBLogic.createResendTable();
			if(n_res < 0) return n_res;
		}

		if(mDBLogic.isUseServiceMO) {
			n_res = mDBLogic.createMOTable();
			if(n_res < 0) return n_res;
		}

		return n_res;
	}


	protected int rebuildDBResources() {
		int n_res = 0;

		if(ConfigInfo.IS_TABLE_AUTO_CREATION) {

			n_res = createTables();

			if(n_res < 0) {
				return n_res;
			}

		}

		mLogSys.info("rebuildDBResources is done.");

		return n_res;
	}


	public void doAbnormal() {
		// The 3 s back-off is skipped while mIsFirstRun is true.
		if(!mIsFirstRun) {
			Util.sleep(3000);
		}

		if(doAbnormalForDB() >= 0) {
			mLogSys.info(getName() + " is ready to execute.");

			setStatus(888000);
		}
		else {
			Util.sleep(3000);
		}
	}

	int doAbnormalForDB() {
		// Clearing the day marker makes the next doNormal rebuild tables after reconnecting.
		mUpdatedDay = "";

		mDBLogic.close();

		// A result of zero or more lets doAbnormal set status 888000; a negative one makes it wait
		// 3 s.
		return mDBLogic.getSession();
	}

	public void doRequestStop() {

		mDBLogic.close();

		mLogSys.info("[%s] stopped",getName());
	}
}
