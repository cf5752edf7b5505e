/*
 * Base class for the Statex threads that receive delivery results for one session. The constructor
 * binds a DB logic object to the session's table seq, loads the record schema and sets the
 * timeout, batch mode and loggers for the module type. updateResult and updateRead turn a
 * positional parameter array into a field map. Each then either encodes the map into a Record and
 * pushes it onto the file queue shared with RptUpdater, or runs the update directly. doAbnormal
 * reconnects first the DB and then the packet side. If a session stays disconnected for more than
 * 30 days, doAbnormal removes its receiver from the StatexManager.
 */
package priralio.common.module;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import priralio.agentinfo.module.SendSpeedCounter;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.db.field.MMSDBField;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.AgentLog;
import priralio.common.resource.ResourceManager;
import priralio.common.util.ModuleDef;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;

import yoyozo.logx.LogPool;
import yoyozo.queue.FileQue;
import yoyozo.queue.Que;
import yoyozo.queue.Record;
import yoyozo.queue.RecordSchemaMaker;
import yoyozo.template.Statex;
import yoyozo.util.Util;

public abstract class Receiver extends Statex implements Runnable {
	
	/**
	 * Selects between pushing updates onto the RptUpdater file queue (true) and updating the table
	 * directly (false); it is set from config for types 0, 1 and 2.
	 */
	boolean mIsBatch 	= false ;
	protected int 			mSocketTimeout	= 5000 ;
	protected int			mModuleType = 4 ;
	protected String		mModuleName = "" ;
	protected AgentLog		mLogModule	= new AgentLog();
	protected AgentLog		mLogSys	= new AgentLog(LogPool.getSysLogger());
	/**
	 * One Record is reused by every encode call of this receiver, so each push sends the bytes of
	 * the latest encode.
	 */
	Record mRecord = null ;
    SendSpeedCounter artCounter = SendSpeedCounter.getInstance();

	protected SessionBean mSession = null ;
	public String mClassId = "" ;
	public DBLogicMyBatis mDBLogic= null ;
    /**
     * Lets only the first failed reconnect after a success record the disconnect time, so the
     * 30-day limit counts from that first failure.
     */
    boolean mIsCheckDisconnectTime = true ;
    
    //sms
	protected Que<HashMap<String, String>>		mSuccQueSMS = null;
	protected Que<HashMap<String, String>>		mFailCntQueSMS = null;
	//mms
	protected Que<HashMap<String, String>>		mSuccQueMMS = null;
	protected Que<HashMap<String, String>>		mFailCntQueMMS = null;
	
	public abstract void doNormal() ;
	/**
	 * Its result is added to the DB reconnect result, and doAbnormal treats a sum of 2 or more as
	 * ready.
	 */
	public abstract int doAbnormalForPacket() ;
	public abstract void close() ;
	public abstract long getLastUsedTime() ;
	public abstract int preparation() ; 
	
	public Receiver(SessionBean session, int module_type) {	
		mSession		= session ;
		mModuleType			= module_type ;
		mModuleName 		= ModuleDef.convertTypeToName(mModuleType) ;
		mClassId			= mSession.getClassId();
		mDBLogic			= new DBLogicMyBatis(mModuleType, mSession.getTableSeq());
		
		// The schema is read from HOME_DIR/conf/<module name>/ad-dbque.schema.
		mRecord = new Record(RecordSchemaMaker.getSchema(ConfigInfo.HOME_DIR+"/conf/"+mModuleName+"/ad-dbque.schema"));
		
		if(ConfigInfo.IS_AGENT_USE_SMS){
			mSuccQueSMS = ResourceManager.getStatQue("stat","sms","SuccessRateSucc");
			mFailCntQueSMS = ResourceManager.getStatQue("stat","sms","FailCnt");
		}
		if(ConfigInfo.IS_AGENT_USE_MMS){
			mSuccQueMMS = ResourceManager.getStatQue("stat","mms","SuccessRateSucc");
			mFailCntQueMMS = ResourceManager.getStatQue("stat","mms","FailCnt");
		}
		
		
		// Module types other than 0, 1 and 2 keep the defaults of a 5000 ms timeout and non-batch
		// mode.
		if(mModuleType == 0){
			mSocketTimeout		= ConfigInfo.SMS_SOCKET_TIMEOUT;
			mIsBatch 		= ConfigInfo.IS_SMS_DBUPDATE_BATCH;
			mLogModule.setLogger("sms") ;
			mLogSys.setSysLogger("sms") ;
		}else if(mModuleType == 1){
			mSocketTimeout		= ConfigInfo.MMS_SOCKET_TIMEOUT;
			mIsBatch 		= ConfigInfo.IS_MMS_DBUPDATE_BATCH;
			mLogModule.setLogger("mms") ;
			mLogSys.setSysLogger("mms") ;
		}else if(mModuleType == 2){
			mSocketTimeout		= ConfigInfo.PI_SOCKET_TIMEOUT;
			mIsBatch 		= ConfigInfo.IS_PI_DBUPDATE_BATCH;
			mLogModule.setLogger("pi") ;
		}
		
		setName(mModuleName.toUpperCase() + Receiver.class.getSimpleName()) ;
		mLogSys.info("%s=[%s] starts.", getName(), mSession) ;
	}
	
	@Override
	public void run() {
		startStatex() ;
	}

	/******************************************************
	 * All Statex must implement next functions.
	 *   1. doPreparation
	 *   2. doAbnormal
	 *   3. doNormal
	 ******************************************************/
		
	protected int updateResult(String[] param) {
		// For SMS, param holds status, date, net and number in that order, plus a second status at
		// index 4 when SMS_SECURE_AUTH is 2. For MMS, it holds result, report date, telco info and
		// message key.
		String query_id = mModuleName + ".update_result" ;
		HashMap<String, String>	hm = new HashMap<String, String>();

		if("sms".equals(mModuleName)){
			hm.put(SMSDBField.TR_RSLTSTAT, param[0]);
			hm.put(SMSDBField.TR_RSLTDATE, param[1]);
			hm.put(SMSDBField.TR_NET, param[2]);
			hm.put(SMSDBField.TR_NUM, param[3]);
			if(ConfigInfo.SMS_SECURE_AUTH == 2){
				hm.put(SMSDBField.TR_RSLTSTAT2, param[4]);
			}
		}
		else if("mms".equals(mModuleName)){
			hm.put(MMSDBField.RSLT, param[0]);
			hm.put(MMSDBField.REPORTDATE, param[1]);
			hm.put(MMSDBField.TELCOINFO, param[2]);
			hm.put(MMSDBField.MSGKEY, param[3]);
		}
		      
		hm.put("TNAME", mDBLogic.sendTableName);

		int n_res = 0 ;
		// SQL_ID travels inside the encoded record so the queue consumer knows which query to run.
		// In this mode n_res is the queue push result, not an updated row count.
		if(mIsBatch){
			hm.put("SQL_ID", query_id);
			mRecord.encode(hm) ;
			// The queue key uses RptUpdater's simple name, the same name RptUpdater passes to its
			// superclass.
			FileQue rpt_que = ResourceManager.getFileQueDB(RptUpdater.class.getSimpleName(), mModuleName, mSession.getTableSeq()) ;
			n_res = rpt_que.push(mRecord.bytes()) ;
			if(n_res < 0){
				LogPool.getLogger("rptUpdater").info("RptQue push fail Data=[%s], Err=[%s].", String.valueOf(mRecord.getInt(mDBLogic.pkName)), rpt_que.getErrMsg()) ;
			}
		}else{
			n_res = mDBLogic.update(query_id, hm);
			// The direct update returns the affected row count; 0 is only warned about and still
			// returned to the caller.
			if(n_res == 0){
				mLogSys.warn("update count is 0. Q=[%s] P=[%s]", query_id, hm);
			}
			else if(n_res < 0){
				mLogSys.error("[CM-1003]update fail. ecode=[%s] err=[%s]", mDBLogic.getErrCode(), mDBLogic.getErrMsg()) ;
			}
			
		}
		
		return n_res ;	
 	}
 
 	protected int updateRead(String[] param) {
		// For MMS, param needs five entries: result, report date, read date, telco info and
		// message key.
		String query_id = mModuleName + ".update_read" ;
		HashMap<String, String>	hm = new HashMap<String, String>();

		// For SMS, only TNAME is put into the map.
		if("sms".equals(mModuleName)){
			
		}
		else if("mms".equals(mModuleName)){
			hm.put(MMSDBField.RSLT, param[0]);
			hm.put(MMSDBField.REPORTDATE, param[1]);
			hm.put(MMSDBField.READDATE, param[2]);
			hm.put(MMSDBField.TELCOINFO, param[3]);
			hm.put(MMSDBField.MSGKEY, param[4]);
		}
		      
		hm.put("TNAME", mDBLogic.sendTableName);

		int n_res = 0 ;
		if(mIsBatch){
			hm.put("SQL_ID", query_id);
			mRecord.encode(hm) ;
			FileQue rpt_que = ResourceManager.getFileQueDB(RptUpdater.class.getSimpleName(), mModuleName, mSession.getTableSeq()) ;
			n_res = rpt_que.push(mRecord.bytes()) ;
			if(n_res < 0){
				LogPool.getLogger("rptUpdater").info("RptQue push fail Data=[%s], Err=[%s].", String.valueOf(mRecord.getInt(mDBLogic.pkName)), rpt_que.getErrMsg()) ;
			}
		}else{
			n_res = mDBLogic.update(query_id, hm);
			if(n_res == 0){
				mLogSys.warn("update count is 0. Q=[%s] P=[%s]", query_id, hm);
			}
			else if(n_res < 0){
				mLogSys.error("[CM-1003]update fail. ecode=[%s] err=[%s]", mDBLogic.getErrCode(), mDBLogic.getErrMsg()) ;
			}
			
		}
		
		return n_res ;	
 	}
 	
	
	/**
	 * If preparation returns a negative value, the status is left unchanged.
	 */
	public void doPreparation() {	
		if(preparation()<0) return ;

		setStatus(888001) ;
	}
	
	public void doAbnormal() {
		int n_res = 0 ;
		int reconnectionTime = 0 ;
        
		close() ;
		
		// Waits the module's reconnection time before every attempt, so repeated failures are
		// paced by that value.
		reconnectionTime = ResourceManager.getReconnectionManager(mModuleName).getConnectionTime() ;
		Util.sleep(reconnectionTime) ;
		
        n_res += doAbnormalForDB() ;
        // The packet side is tried only when getSession returned a positive value; for example, 1
        // + 1 = 2 passes the check below.
        if(n_res > 0) n_res += doAbnormalForPacket() ;
        
        if(n_res >= 2){
        	mLogSys.info(getName() + " is ready to execute.") ;
        	mIsCheckDisconnectTime = true ;
			setStatus(888000) ;
		}
		else{
			close() ;
			
			if(mIsCheckDisconnectTime == true){
				mSession.setReceiveDisconnectTime(System.currentTimeMillis()) ;
				mIsCheckDisconnectTime = false ;
			}
			
			// Whole seconds since the first failure; 30 days is 2592000 seconds, so a 31-day gap
			// of 2678400 seconds triggers removal and logs 744 hours.
			long time = System.currentTimeMillis()/1000 - mSession.getReceiveDisconnectTime()/1000 ;
			long expire_time = 30*24*60*60 ;
			
			if( time > expire_time){
				mLogSys.warn("[%s] last connection time is [%s] hours ago.", mSession, time/60/60) ;
				StatexManager statex_manager = ResourceManager.getStatexManager(mModuleName, mSession.getTableSeq()) ;
				Hashtable<String, Receiver> ht_receivers = (Hashtable<String, Receiver>)statex_manager.getStatexs(StatexManager.RECEIVER) ;

				if(ht_receivers != null){
					Enumeration<String> keys = ht_receivers.keys() ;
					while(keys.hasMoreElements()){
						String key = keys.nextElement() ;
						// Removes the first receiver whose key contains this session id, then
						// stops scanning.
						if(key.contains(mSession.getId())){
							statex_manager.remove(key) ;
							break ;
						}
					}
				}
				
				// Status 888002 is set only after the 30-day limit is exceeded, whether or not a
				// matching receiver was found.
				setStatus(888002) ;
			}
		}
	}
	
	int doAbnormalForDB() {
        // Returns getSession's value, which doAbnormal adds to the packet result.
        mDBLogic.close();
        return mDBLogic.getSession();
	}

	public void doRequestStop() {
        mDBLogic.close();	
		close();
		
		mLogSys.info("[%s]=[%s] stopped", getName(), mSession) ;
	}
}
