/*
 * Polls a send table for rows that are ready to go out and hands each row to a sender chosen by
 * the route distributor for this module and table. On each pass, doNormal first sleeps. It skips
 * the pass while any sender is busy, while batch delivery files are pending or outside the allowed
 * send hours. Otherwise it selects the rows, tunes its own sleep interval, refreshes sender
 * session settings and queues each row. doAbnormal reopens the database session, builds the
 * per-weekday time checkers from config and waits for an idle sender before setting status 888000.
 * The sender table is passed in and is only read and fed here; it is never rebuilt.
 */
package priralio.common.module;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.log.AgentLog;
import priralio.common.resource.ResourceManager;
import priralio.common.util.ModuleDef;
import priralio.common.util.SessionBean;
import priralio.common.util.TimeChecker;

import yoyozo.logx.LogPool;
import yoyozo.route.Counter;
import yoyozo.route.Distributor;
import yoyozo.sql.error.DBErrorType;
import yoyozo.template.Statex;
import yoyozo.util.Util;

public class Collector extends Statex implements Runnable {
	int mTableSeq = 1;
	int mModuleType = 4;
	String mModuleName = "";
	boolean mIsBatch = false;
	
	protected AgentLog mLogModule = new AgentLog();
	protected AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());
	
	/**
	 * Keyed by Calendar.DAY_OF_WEEK as a string (for example "1" for Sunday), with "0" used as the
	 * fallback; filled in doAbnormal from the keys of ConfigInfo.SEND_START_TIME.
	 */
	Hashtable<String, TimeChecker> mHtTimeCheckers = new Hashtable<String, TimeChecker>();
	/**
	 * Delay at the start of every doNormal pass: reset to the configured interval when rows were
	 * found, doubled when none were found or when outside allowed hours.
	 */
	int mSleepTime = 1000;
	
	DlvUpdater mDlvUpdater = null;
	Hashtable<String, Sender> mHtSenders = null;
	Calendar mCalendar;
	SendSpeedCounter artCounter = SendSpeedCounter.getInstance();
		
	/**
	 * While true, doAbnormal skips its 3-second back-off before reconnecting.
	 */
	boolean mIsFirstRun = false;
	
    public DBLogicMyBatis mDBLogic = null;
	
	public Collector(Hashtable<String, Sender> ht_senders,
					 DlvUpdater dlv_updater,
					 int module_type,
					 int table_seq){
		mTableSeq = table_seq;
		mModuleType = module_type;
		mModuleName = ModuleDef.convertTypeToName(mModuleType);
		
		mHtSenders = ht_senders;
		mDlvUpdater = dlv_updater;
				
		mDBLogic = new DBLogicMyBatis(mModuleType, mTableSeq);

		mSleepTime = ConfigInfo.DATA_COLLECT_INTERVAL;
		mCalendar = Calendar.getInstance();
		
		if( mModuleType == 0 ){
			mIsBatch = ConfigInfo.IS_SMS_DBUPDATE_BATCH;
			mLogModule.setLogger("sms");
		}
		else if( mModuleType == 1 ){
			mIsBatch = ConfigInfo.IS_MMS_DBUPDATE_BATCH;
			mLogModule.setLogger("mms");
		}
		else if( mModuleType == 2 ){
			mIsBatch = ConfigInfo.IS_PI_DBUPDATE_BATCH;
			mLogModule.setLogger("pi");
		}
		
		setName(mModuleName.toUpperCase() + this.getClass().getSimpleName());
		mLogSys.info("%s starts.", getName());

		mIsFirstRun = true;
		// Starts in 888001, the same status doNormal sets after a failed select or a failed
		// connection check.
		setStatus(888001);
	}
	
	@Override
	public void run(){
		startStatex();
	}
	
	public void doNormal(){
		String query_id = mModuleName + ".select_data_to_send";

		Util.sleep(mSleepTime);
		
		if(isSendingSender()){
			// No select happens while any sender is busy. If the database has also been idle over
			// 30000 ms, the first busy sender found is logged, unless its session class id is
			// "LGU2".
			if(System.currentTimeMillis() - mDBLogic.lastActiveTime() > 30000L){
		    	Enumeration<String> keys = mHtSenders.keys();
				while(keys.hasMoreElements()){
					String key = keys.nextElement();
					Sender snd = mHtSenders.get(key);
					if(	(snd.countSendQueue() > 0) || (snd.isSending()) ){
						if(snd.mSession.getClassId().equals("LGU2")==true){
							return;
						}
						mLogSys.warn("send queue size is [%s], but sender=[%s] is processing",
						         String.valueOf(snd.countSendQueue()), key);
						
						break;
					}
				}				
			}
			return;
		}
		
		// In batch mode, collection waits until the DlvUpdater file queue for this module and
		// table is empty and the updater reports ready.
		if(mIsBatch){
			int file_cnt = ResourceManager.getFileQueDB(DlvUpdater.class.getSimpleName(), mModuleName, mTableSeq).count();
			if(file_cnt > 0){
				return;
			}
			
			if(mDlvUpdater.isReady() == false){
				return;
			}
		}		
		
		// checker for the current day of week, falling back to the default entry "0"
		mCalendar = Calendar.getInstance();
		TimeChecker time_checker = mHtTimeCheckers.get(String.valueOf(mCalendar.get(Calendar.DAY_OF_WEEK)));
		if( time_checker == null){
			time_checker = mHtTimeCheckers.get("0");
		}
		if(time_checker.isAllowedTime() == false){
			// Outside allowed hours there are two paths: without overtime collection it backs off
			// and probes the connection if the DB was idle over 2000 ms; with it, it switches to
			// the overtime query.
			if(ConfigInfo.IS_USE_COLLECT_OVERTIME == false){
				mSleepTime = ConfigInfo.DATA_COLLECT_INTERVAL * 2;

				if(System.currentTimeMillis() - mDBLogic.lastActiveTime() > 2000L){
					if(mDBLogic.checkConnection() == false){
						setStatus(888001);
					}
				}

				return;
			}
			else{
				query_id = mModuleName + ".select_data_to_send_overtime";
			}
		}

		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("TNAME", mDBLogic.sendTableName);
		List<HashMap<String, String>> list = mDBLogic.select(query_id, hm);

        // Select time is clamped to zero and reported only for sms and mms; pi is not counted.
        if(ConfigInfo.IS_AGENT_USE_AGENTINFO){
            long nt = mDBLogic.getElapseTime();
            if (nt <= 0) {
                nt = 0;
            }

            if ("sms".equals(mModuleName)) {
                artCounter.countNT_SMS("dbSelectNT", String.format("%d", nt));
            }
            else if ("mms".equals(mModuleName)) {
                artCounter.countNT_MMS("dbSelectNT", String.format("%d", nt));
            }
        }
		
		// A null list means the select failed. INVALID_DB_INFORMATION leads to 888002 and every
		// other error to 888001.
		if(list == null){
			mLogSys.error("[CM-1003]select fail. err=[%s]", mDBLogic.getErrMsg());
			
			DBErrorType db_error_type = mDBLogic.getErrCodeType();
			if(db_error_type == DBErrorType.INVALID_DB_INFORMATION){
				setStatus(888002);
			}
			else{
				setStatus(888001);
			}
			
			return;
		}
		
		// Logs only slow selects (elapsed over 30) or non-empty results, so empty fast polls stay
		// quiet.
		if(mDBLogic.getElapseTime() > 30L || list.size() > 0 ){
			mLogModule.info("select data to send. CNT=[%s] T=[%s]", list.size(), mDBLogic.getElapseTime());
		}
		
		if(list.size() > 0){
			mSleepTime = ConfigInfo.DATA_COLLECT_INTERVAL;
			// Session settings are refreshed only when rows are found, before they are routed, so
			// new cps or ratio values apply to this batch.
			doUpdateSessionInfo();
		}
		else{
			mSleepTime = ConfigInfo.DATA_COLLECT_INTERVAL * 2;
		}
					
		// Each row takes the next route id from the distributor. The row goes to the first sender
		// whose key contains id + "@". If no key matches, the row is not queued and nothing is
		// logged.
		for(int i=0 ; i < list.size(); i++){	
			Distributor distributor = ResourceManager.getDistributor(mModuleName, mTableSeq);
					
			String id = distributor.next();
			
			if(id == null){
				mLogModule.warn("can't read route id. route info=[%s]", distributor);
				// A null id abandons the remaining rows of this select.
				return;
			}

			Enumeration<String> keys = mHtSenders.keys();
			while(keys.hasMoreElements()){
				String key = keys.nextElement();
				String search_key = id + "@";
				if(key.contains(search_key) == false){
					continue;
				}
				
				Sender sender = mHtSenders.get(key);
				// Only a sender in status 888000 gets rows. Otherwise the id is deleted from the
				// distributor and the row is not queued.
				if( (sender != null) && (888000 == sender.getStatus()) ){
					sender.addSendQueue(list.get(i));
				}
				else{
					mLogModule.warn("can't search sender!. id=[%s] S=[%s]",
							id,
							sender == null? "null" : Statex.toString(sender.getStatus()));
			
					distributor = ResourceManager.getDistributor(mModuleName, mTableSeq);
					distributor.delete(id);
				}

				break;
			}
		}
	}
	
	/**
	 * Recovery path: it reconnects, loads the time windows and waits for a sender before it
	 * switches to 888000.
	 */
	public void doAbnormal(){
		if(mIsFirstRun == false){
			Util.sleep(3000);
		}
		
		mDBLogic.close();
		// A negative session number means the connection failed. It sleeps 3 s and returns with
		// the status unchanged.
		int num = mDBLogic.getSession();
		if(num < 0){
			Util.sleep(3000);
			return;
		}
		
		Enumeration<String> keys = ConfigInfo.SEND_START_TIME.keys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement();

			TimeChecker time_checker = new TimeChecker();
			// An invalid or missing start/end pair sets 888002 and stops; checkers stored for
			// earlier keys are kept.
			if(time_checker.setTime( ConfigInfo.SEND_START_TIME.get(key), ConfigInfo.SEND_END_TIME.get(key) ) == false){
				mLogSys.error("[CM-3002]start_time or end_time in config file is invalid format or not exist.");
				setStatus(888002);
				return;
			}

			mHtTimeCheckers.put(key, time_checker);
		}
		
		// Blocks this thread, checking once per second, until isReadyToSender returns true.
		while(isReadyToSender() == false){
			mLogSys.info(getName() + " is ready to execute. but Sender is not ready.");
			Util.sleep(1000);
		}
		
		mLogSys.info(getName() + " is ready to execute.");
		
		setStatus(888000);
	}
	
	public void doRequestStop(){
		mDBLogic.close();

		mLogSys.info("[%s] is stop.", getName());
	}
	
	/**
	 * True only if the distributor has at least one counter and some sender is idle (empty queue,
	 * not sending) and in status 888000.
	 */
	public boolean isReadyToSender(){

		Enumeration<String> keys = mHtSenders.keys();
		boolean isReady = false;
		 
		Distributor distributor = ResourceManager.getDistributor(mModuleName, mTableSeq);
	    if(distributor.counters().size() == 0){
	    	return false;
	    }
	    
		while(keys.hasMoreElements()){
			String key = keys.nextElement();

			Sender snd = mHtSenders.get(key);
		
			if(	(snd.countSendQueue() == 0) &&
				(snd.isSending() == false) &&
				(snd.getStatus() == 888000) ){

		    	isReady = true;
				break;
			}
		}
		
		return isReady;
	}
	
	public boolean isSendingSender(){

		Enumeration<String> keys = mHtSenders.keys();
		 boolean isSending = false;
		  
		 Distributor distributor = ResourceManager.getDistributor(mModuleName, mTableSeq);
		    // With no route counters, this reports busy, so doNormal never selects rows it could
		    // not route.
		    if(distributor.counters().size() == 0){		    	return true;
		    }
		    
		  while(keys.hasMoreElements()){
			  String key = keys.nextElement();

			  Sender snd = mHtSenders.get(key);
		 			  
			  // True as soon as any sender has queued rows or is sending; the "LGU2" branch
			  // differs only in skipping the debug log.
			  if(	(snd.countSendQueue() > 0) || (snd.isSending()) ){
				    
				  if(snd.mSession.getClassId().equals("LGU2")==true){
					  isSending = true;
				  }else{
					  mLogSys.debug("send queue size is [%s], but sender=[%s] is processing",
						         String.valueOf(snd.countSendQueue()), key);
				  
					  isSending = true;
				  }
				  
				  break;
			  }
		  }
		  
		return isSending;
	}
	
	/**
	 * Pushes changed cps or send ratio from ResourceManager sessions to matching senders. A
	 * session without an id or NPwd is skipped. An update needs the sender in 888000, the same
	 * class id and a changed cps or ratio; for example, Cps 10→20 with the ratio unchanged
	 * triggers it.
	 */
	void doUpdateSessionInfo(){
		Hashtable<String, SessionBean> h_session = ResourceManager.getSession(mModuleName);
		if(h_session.size() == 0){
    		mLogSys.warn("[%s] session information read fail.", mModuleName);
    		return;
    	}

		Enumeration<String> keys_session = h_session.keys();
		while(keys_session.hasMoreElements()){
			String key_session = keys_session.nextElement();
			SessionBean session = h_session.get(key_session);
			
			if( (session.getId() == null) || (session.getNPwd() == null) )
				continue;

			Enumeration<String> keys_sender = mHtSenders.keys();
			while(keys_sender.hasMoreElements()){
				String key_sender = keys_sender.nextElement();
				
				if(key_sender.contains(session.getId()) == false){
					continue;
				}
				
				SessionBean prev_session = null;
		    	Sender sender = mHtSenders.get(key_sender);
		    	if(sender != null){
		    		prev_session = mHtSenders.get(key_sender).mSession;
		    	}
		    	
		    	if( (sender != null) &&
		    		(sender.getStatus() == 888000) &&
		    		(prev_session != null) &&
		    		(prev_session.getClassId().equals(session.getClassId())) &&
		    		(prev_session.getCps() != session.getCps() 
		    		|| prev_session.getSendRatio() != session.getSendRatio())){

		    		mLogSys.info("ID=[%s] update session infomation. Cps[%s], Ratio[%s] ==> Cps[%s], Ratio[%s]",
		    				prev_session.getId(),
		    				String.valueOf(prev_session.getCps()),
		    				String.valueOf(prev_session.getSendRatio()),
		    				String.valueOf(session.getCps()),
		    				String.valueOf(session.getSendRatio()));
		    		
		    		Distributor distributor = ResourceManager.getDistributor(mModuleName, mTableSeq);
		    		// The counter is replaced with the new ratio only if the id is already routed;
		    		// otherwise only the sender's session changes.
		    		if(distributor.containsKey(session.getId())){
		    			distributor.delete(session.getId());
		    			distributor.add(new Counter(session.getId(), session.getSendRatio()));
		    		}
		    		
		    		sender.setSession(session);
		    	}		
			}
		}
	}
}
