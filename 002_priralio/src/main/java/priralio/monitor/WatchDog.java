/*
 * Keeps one node active in a master/slave group by exchanging heartbeats through a shared watchdog
 * table, and starts, restarts or stops XMain's worker thread to match. The constructor reads the
 * node's flag and number and sets status 888001; doPreparation sets 888000 once a DB session is
 * obtained, or shuts XMain down. Each doNormal cycle sleeps one interval and makes sure this
 * node's row exists. It then reads the active row, decides whether this node should run, and
 * writes its own heartbeat. mAbnormalCount is shared by the empty-table, stale-peer and
 * select-failure paths.
 */
package priralio.monitor;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.db.field.MMSDBField;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.AgentLog;
import priralio.main.XMain;

import yoyozo.logx.LogPool;
import yoyozo.sql.error.DBErrorType;
import yoyozo.template.Statex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class WatchDog extends Statex implements Runnable {
	final String FLAG_MASTER="M";
	final String FLAG_SLAVE="S";
	
	XMain X=null;
	DBLogicMyBatis mDBLogic=null;
	/**
	 * Set to 0 when SMS is enabled or 1 when MMS is; it picks the DB logic and the send query in
	 * sendAlarmMsg.
	 */
	int moduleType=4;
	/**
	 * Filled from the first character of WATCHDOG_FLAG, so "S2" gives "S" here and 2 in
	 * mMyFlagNum; only the last character is read as the number.
	 */
	String mMyFlag=FLAG_MASTER; // M or S
	int mMyFlagNum=1; // 1,2,..
	int mExpiredTime =0;
	/**
	 * Each path that uses this counter acts on the third consecutive hit, when the value is 2, and
	 * then resets it.
	 */
	int mAbnormalCount=0;
	/**
	 * After the first stale own-heartbeat the thread is started; on later ones it is restarted
	 * instead.
	 */
	boolean mIsFirstStart=true;
	boolean mIsActive=false;
	AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());
	public WatchDog(XMain x) {
		X = x;
		if(ConfigInfo.IS_AGENT_USE_SMS) {
			moduleType = 0;
		} else if(ConfigInfo.IS_AGENT_USE_MMS) {
			moduleType = 1;
		} else {
			mLogSys.error("[W-3002]watchdog initialize fail.");
			return;
		}
		mDBLogic = new DBLogicMyBatis(moduleType);
		mExpiredTime = ConfigInfo.WATCHDOG_INTERVAL*3;
		try {
			mMyFlag = ConfigInfo.WATCHDOG_FLAG.substring(0,1);
			mMyFlagNum =Util.atoi(ConfigInfo.WATCHDOG_FLAG.substring(
													ConfigInfo.WATCHDOG_FLAG.length()-1,
													ConfigInfo.WATCHDOG_FLAG.length()));
		} catch(Exception e) {
			mLogSys.error("[W-3002]Watchdog Flag error = [%s].",e.getMessage());
			return;
		}
		setName(this.getClass().getSimpleName());
		mLogSys.info("[%s] starts with [%s].",getName(),ConfigInfo.WATCHDOG_FLAG);
		setStatus(888001);
	}
	@Override
	public void run() {
		startStatex();
	}
	public void doPreparation(){
		// A positive session result means the connection succeeded; anything else shuts the whole
		// process down rather than retrying.
		if(mDBLogic.getSession() > 0) {
			mLogSys.info(getName()+" is ready to execute.");
			setStatus(888000);
		} else {
			X.shutdown();
		}
	}
	public void doAbnormal() {
		// Stays in the abnormal state, retrying every 3 seconds, until a session is obtained.
		if(doAbnormalForDB() >= 0) {
			mLogSys.info(getName()+" is ready to execute.");
			setStatus(888000);
		} else {
			Util.sleep(3000);
		}
	}
	int doAbnormalForDB() {
		return mDBLogic.getSession();
	}
	public void doNormal(){
		int n_res = -1;
		// Sleeping first spaces every cycle, including early returns, by the configured interval.
		Util.sleep(ConfigInfo.WATCHDOG_INTERVAL);		

		if((n_res=checkDBTable())<0) {
			return;
		}
		List<HashMap<String,String>> list=null;
		Map<String,String> params= new HashMap<String,String>();
		params.put(SMSDBField.TR_ACTIVE, "Y");		
		params.put("TNAME", mDBLogic.watchDogTableName);
		list=mDBLogic.select("watchdog.select_active_watchdog_table",params);
		if(list == null) {
			mLogSys.error("[W-1003]WatchDog select fail. err=[%s]",mDBLogic.getErrMsg());
			return;
		}
		
		// With no active row, a master takes over at once, while a slave waits three cycles so a
		// master can claim first.
		if(list.size() == 0){
			if(FLAG_SLAVE.equals(mMyFlag)) {
				mLogSys.info("WatchDog Table is empty but, Slave will wait 3 times. [%s/3]",mAbnormalCount+1);
				// The counter goes 0 and then 1 without acting; at 2 it activates and resets, and
				// the increment below then leaves it at 1.
				if(mAbnormalCount==2) {
					mLogSys.info("WatchDog Table is empty. Don't search Active.");
					mAbnormalCount=0;
					mIsActive = true;
					dbUpdate("watchdog.update_watchdog_table",ConfigInfo.WATCHDOG_FLAG, mMyFlagNum+"", mIsActive?"Y":"N");
					X.startThread();
				} 
				mAbnormalCount++;
				
			} else if(FLAG_MASTER.equals(mMyFlag)) {
				mLogSys.info("WatchDog Table is empty. Don't search Active.");
				mAbnormalCount=0;
				mIsActive = true;
				dbUpdate("watchdog.update_watchdog_table",ConfigInfo.WATCHDOG_FLAG, mMyFlagNum+"", mIsActive?"Y":"N");
				X.startThread();				
			}
		} else {
			// Only the first active row is considered, even if several are marked active.
			String tr_num=String.valueOf(list.get(0).get(SMSDBField.TR_NUM)).trim();
			String tr_flag=list.get(0).get(SMSDBField.TR_FLAG).trim();
			String tr_date = list.get(0).get(SMSDBField.TR_DATE).trim();
			String db_date = list.get(0).get("DB_DATE").trim();
			// Allows a 10% margin, e.g. an interval of 10000 gives 11000; integer division drops
			// remainders.
			int interval = ConfigInfo.WATCHDOG_INTERVAL+(ConfigInfo.WATCHDOG_INTERVAL/10);
			
			if(ConfigInfo.WATCHDOG_FLAG.equals(tr_flag)) {
				// Both timestamps come from the same row, so the age is measured on DB_DATE and
				// not on this host's clock.
				long timeDiff=Timex.toMillis14(db_date)-Timex.toMillis14(tr_date);
				if(timeDiff > interval){
					if(mIsFirstStart) {
						mIsFirstStart=false;
						mIsActive=true;
						mLogSys.info("WatchDog checking time-out. Now, WatchDog starts Thread.");
						X.startThread();
					} else { 
						mIsActive=true;
						mLogSys.warn("WatchDog checking time-out. Now, WatchDog restarts Thread.");
						X.restartThread();
					}
				} else {
					// A fresh own heartbeat with no running thread, as after a process start,
					// still needs the thread started.
					if(X.isRunningThread() == false ){
						mIsActive=true;
						mLogSys.info("WatchDog starts Thread.");
						X.startThread();
					} 
				}
			} else {
				// Another node holds the active flag; only a stale heartbeat from it lets this
				// node consider taking over.
				if(Timex.toMillis14(db_date)-Timex.toMillis14(tr_date) > interval) {
					checkStandBy(tr_num,tr_flag);
				} else {
					// The other node is alive, so this node stands down and clears its counter.
					mAbnormalCount=0;
					mIsActive=false;
					mLogSys.debug("WatchDog detected opposite flag.");
					if(X.isRunningThread() == false ) {
						mLogSys.debug("XMain got a StopThread Signal, but Thread is aleady stopped.");
					} else {
						X.stopThread();
					}
				}
			}
			// Refreshes this node's heartbeat and active state every cycle that found an active
			// row.
			dbUpdate("watchdog.update_watchdog_table",ConfigInfo.WATCHDOG_FLAG, mMyFlagNum+"", mIsActive?"Y":"N");
		}
	}
	
	/**
	 * Decides from the inactive rows whether this node is next in line. Only the lowest-numbered
	 * row is checked, because every branch breaks on the first record. With own number 2, a lowest
	 * row of 1 whose heartbeat is under 60 s old defers the takeover. A lowest row of 2, a stale
	 * 1, or any other number counts as abnormal. An empty list changes nothing.
	 */
	void checkStandBy(String active_tr_num,String active_tr_flag) {
		boolean isAbnormal=false;
		// Sorts by TR_NUM numerically, so "10" comes after "9" rather than before it.
		Comparator<HashMap<String,String>> comparator = new Comparator<HashMap<String,String>>() {
			@Override
			public int compare(HashMap<String,String> o1, HashMap<String,String> o2) {
				int n1 = Util.atoi(String.valueOf(o1.get(SMSDBField.TR_NUM)));
				int n2 = Util.atoi(String.valueOf(o2.get(SMSDBField.TR_NUM)));
				if(n1 > n2) {
					return 1;
				} else  if(n1 < n2) {
					return -1;
				} else {
					return 0;
				}
			}
		};
		List<HashMap<String,String>> list=null;
		Map<String,String> params= new HashMap<String,String>();
		params.put(SMSDBField.TR_ACTIVE, "N");
		params.put("TNAME", mDBLogic.watchDogTableName);

		list=mDBLogic.select("watchdog.select_active_watchdog_table",params);
		if(list == null) {
			mLogSys.error("[W-1003]WatchDog select fail. err=[%s]",mDBLogic.getErrMsg());
			return;
		}
		Collections.sort(list, comparator);
		for(int i=0; i<list.size(); i++) {
			HashMap<String,String> record = list.get(i);
			String tr_num=String.valueOf(record.get(SMSDBField.TR_NUM));
			String tr_date = record.get(SMSDBField.TR_DATE);
			String db_date = record.get("DB_DATE");

			if(mMyFlagNum == Util.atoi(tr_num)){
				isAbnormal=true;
			} else if(mMyFlagNum == Util.atoi(tr_num) + 1){
				// This 60-second freshness window is fixed and does not follow WATCHDOG_INTERVAL.
				if(Timex.toMillis14(db_date) - Timex.toMillis14(tr_date) <= 60000){
					isAbnormal=false;
					break;
				} else {
					isAbnormal=true;
				}
			} else { 
				isAbnormal=true;
			}
			if(isAbnormal == true) {
				break;
			}
		}
		if(isAbnormal) {
			mLogSys.warn("WatchDog detected opposite flag and the time is elapsed.");
			mLogSys.warn("After 3 times, WatchDog will start Thread. [%s/3]",mAbnormalCount+1);
			// On the third detection the old active row is marked N, this node is marked Y, the
			// thread starts and an alarm is attempted.
			if(mAbnormalCount==2) {
				mAbnormalCount=0;
				mIsActive=true;
				dbUpdate("watchdog.update_watchdog_table",active_tr_flag, active_tr_num, "N");
				dbUpdate("watchdog.update_watchdog_table",ConfigInfo.WATCHDOG_FLAG, mMyFlagNum+"", mIsActive?"Y":"N");
				X.startThread();
				// A failed alarm is only logged; the takeover already happened.
				if(sendAlarmMsg(true)<0) {
					mLogSys.debug(getName()+" don't set emergency msg. but it's not error. connect fail");
				}
			} else {
				mAbnormalCount++;
			}			
		}
	}
	
	/**
	 * Returns -1 when reading this node's row fails so doNormal skips the cycle. Invalid DB
	 * information shuts down at once; other errors stop the thread and return to status 888001 on
	 * the third failure. A missing row is inserted, and 0 is returned even if that insert fails.
	 */
	int checkDBTable() {
		List<HashMap<String,String>> list=null;
		Map<String,String> params= new HashMap<String,String>();
		params.put(SMSDBField.TR_NUM, mMyFlagNum+"");	
		params.put("TNAME", mDBLogic.watchDogTableName);
		list=mDBLogic.select("watchdog.select_watchdog_table",params);
		if(list == null) {
			mLogSys.error("[W-1003]WatchDog select fail. err=[%s]",mDBLogic.getErrMsg());
			mLogSys.warn("After 3 times, WatchDog will stop Thread. [%s/3]",mAbnormalCount+1);
			DBErrorType db_error_type = mDBLogic.getErrCodeType();
			if(db_error_type == DBErrorType.INVALID_DB_INFORMATION) {
				X.shutdown();
			} else if(mAbnormalCount==2) {
				mAbnormalCount=0;
				X.stopThread();
				setStatus(888001);
			}
			mAbnormalCount++;
			return -1;
		} else if (list.size()==0){
			dbUpdate("watchdog.insert_into_watchdog_table",mMyFlag, mMyFlagNum+"", mIsActive?"Y":"N");
		}
		return 0;
	}
	
	/**
	 * Returns the raw update result; negative values mean failure and are logged, and callers here
	 * do not check it.
	 */
	int dbUpdate(String query_id, String flag, String num, String active) {
		Map<String,String> params= new HashMap<String,String>();
		params.put(SMSDBField.TR_FLAG, flag);
		params.put(SMSDBField.TR_NUM, num);
		params.put(SMSDBField.TR_ACTIVE, active);
		params.put("TNAME", mDBLogic.watchDogTableName);
		int n_res = mDBLogic.update(query_id,params);
		if(n_res < 0) {
			mLogSys.error("[W-1003]db update fail qid=[%s]",query_id);
		} else {
			mLogSys.info("db update success qid=[%s]",query_id);
		}
		return n_res;
	}
	/**
	 * Returns -1 when the connection check fails, the module type is unknown, or an insert affects
	 * no rows. It returns 1 when no phones are configured or every insert succeeds.
	 */
	int sendAlarmMsg(boolean is_connected) {
		if(mDBLogic.checkConnection() == false) {
			mLogSys.warn(getName()+" => check connection before send alarm. but connection fail is not error.");			
			return -1;
		}
		if(ConfigInfo.WATCHDOG_PHONE == null) {
			return 1;
		}
		
		String query_id="";
		String msg =ConfigInfo.WATCHDOG_FLAG+" is started.\r\n모듈을 확인하세요.";
		// One map is reused for every phone; each pass overwrites the same keys.
		HashMap<String,String> db_data= new HashMap<String,String>();		
		for(int i=0;i <ConfigInfo.WATCHDOG_PHONE.size();i++) {
			// Dashes are stripped, so "02-123-4567" becomes "021234567".
			String phone = ConfigInfo.WATCHDOG_PHONE.get(i).replace("-", "").trim();
			if(this.moduleType == 0) {
				query_id = "sms.insert_into_send_table";
				db_data.put(SMSDBField.TR_PHONE, phone);
				db_data.put(SMSDBField.TR_CALLBACK, ConfigInfo.WATCHDOG_CALLBACK.replace("-", "").trim());
				db_data.put(SMSDBField.TR_MSG, msg);
			} else if(1 == this.moduleType) {
				query_id = "mms.insert_into_send_table";
				db_data.put(MMSDBField.PHONE, phone);
				db_data.put(MMSDBField.CALLBACK, ConfigInfo.WATCHDOG_CALLBACK.replace("-", "").trim());
				db_data.put(MMSDBField.MSG, msg);
			} else {
				mLogSys.warn("unknown module type.");
				return -1;
			}
			db_data.put("TNAME", mDBLogic.sendTableName);
			mLogSys.info(getName()+"SendAlarm DB Ins. phone=[%s] msg=[%s]",phone,msg);
			int n_res = mDBLogic.update(query_id,db_data);
			// Stops at the first failed insert; alarms already inserted for earlier phones remain.
			if(n_res <= 0) {
				mLogSys.error(getName()+"can't DB insert. Qry=[%s] Params=[%s] Err=[%s]",query_id,db_data,mDBLogic.getErrMsg());
				return -1;
			}			
		}
		return 1;
	}
	
}
