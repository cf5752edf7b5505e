/*
 * Periodically counts SMS and MMS send-queue rows by status, compares each count with a configured
 * threshold, and can store the snapshot in a web-template table and post it as JSON to a
 * collecting server. It runs as an inherited state loop started by run. doNormal does the periodic
 * work, doAbnormal reopens database sessions after a failure, and doRequestStop closes them. Every
 * step shares mHtUnionSendStat: doNormal resets it on each pass, the two count methods fill it,
 * checkStat reads it, and the save and send steps serialize it. Failures set status 888001, and a
 * completed recovery in doAbnormal sets 888000.
 */
package priralio.agentinfo.module;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.log.AgentLog;
import priralio.common.util.HttpUtil;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import yoyozo.logx.LogPool;
import yoyozo.sql.error.DBErrorType;
import yoyozo.template.Statex;
import yoyozo.util.Time;
import yoyozo.util.Util;

public class SendStatSender extends Statex implements Runnable {
	/**
	 * Converts the configured interval from minutes to milliseconds; for example, 5 gives 5 * 60 *
	 * 1000 = 300000 ms between sends.
	 */
	final long FREQ_SSFC = ConfigInfo.AI_SEND_FREQ_SSFC * 60 * 1000;

	ClientStatChecker mCsChecker = ClientStatChecker.getInstance();
	/**
	 * Starts at 0, so the elapsed-time test in doNormal passes on the first pass and a send
	 * happens right away.
	 */
	protected long mSendTime = 0;
	
    public DBLogicMyBatis mDBLogic_SMS = null;
    public DBLogicMyBatis mDBLogic_MMS = null;
    public DBLogicMyBatis mDBLogic_AI = null;
    String mModuleName = "ai";
    int mModuleType;

	protected AgentLog mLogModule = new AgentLog();	
	protected AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());	

	/**
	 * Holds one snapshot as string values because the same map is passed as query parameters and
	 * serialized as the JSON payload.
	 */
	HashMap<String, String> mHtUnionSendStat = new HashMap<String, String>();	
	ObjectMapper mJson = null;
	
	/**
	 * Set when saving, serializing or parsing fails, and read once by doAbnormal, which then waits
	 * a minute and clears it.
	 */
	boolean jsonFailAbnormal = false;
	Time t = new Time("yyyyMMddHHmmss");
	
	HttpUtil httpUtil = new HttpUtil();
	String paramToSend_SendStat = "";
	String returnVal_SendStat = "";
	Map<String, String> returnJsonMap_SendStat = null;
	
	
	public SendStatSender() {
		mLogModule.setLogger(mModuleName);		
		setName(getClass().getSimpleName());
		mLogSys.info("[%s] starts.", getName());
		
		mDBLogic_SMS = new DBLogicMyBatis(0);	
		mDBLogic_MMS = new DBLogicMyBatis(1);
		mDBLogic_AI = new DBLogicMyBatis(3);
		mJson = new ObjectMapper();
		setStatus(888006);
	}
	
	/**
	 * Seeds every count and threshold key with "0", so a disabled channel still reports zeros and
	 * checkStat always finds a parseable value for each key. UPDATE_DATE is stamped in
	 * yyyyMMddHHmmss form.
	 */
	public void initializeHt() {
		mHtUnionSendStat.put("SMS_READY", "0");
		mHtUnionSendStat.put("SMS_WAIT_REPORT", "0");
		mHtUnionSendStat.put("SMS_RECEIVED_REPORT", "0");
		mHtUnionSendStat.put("MMS_READY", "0");
		mHtUnionSendStat.put("MMS_WAIT_REPORT", "0");
		mHtUnionSendStat.put("MMS_RECEIVED_REPORT", "0");
		
		mHtUnionSendStat.put("TH_SMS_READY", "0");
		mHtUnionSendStat.put("TH_SMS_WAIT_REPORT", "0");
		mHtUnionSendStat.put("TH_SMS_RECEIVED_REPORT", "0");
		mHtUnionSendStat.put("TH_MMS_READY", "0");
		mHtUnionSendStat.put("TH_MMS_WAIT_REPORT", "0");
		mHtUnionSendStat.put("TH_MMS_RECEIVED_REPORT", "0");
		
		mHtUnionSendStat.put("CLIENTID", ConfigInfo.AI_CLIENT_ID);
		mHtUnionSendStat.put("UPDATE_DATE", t.toFormat());
	}
	
	public void doPreparation() {
		setStatus(888001);		
	}	

	/**
	 * Reopens the session for each enabled channel in turn. On the first failure it sleeps 3 s and
	 * returns without setting 888000, so the next recovery pass starts again from SMS.
	 */
	public void doAbnormal() {
		int n_res = 0;

		if(ConfigInfo.IS_AGENT_USE_SMS) {
			mDBLogic_SMS.close();
			n_res = mDBLogic_SMS.getSession();
			if( n_res < 0 ) {
				Util.sleep(3000);
				return;
			}
		}
		if(ConfigInfo.IS_AGENT_USE_MMS) {
			mDBLogic_MMS.close();
			n_res = mDBLogic_MMS.getSession();
			if( n_res < 0 ) {
				Util.sleep(3000);
				return;
			}
		}
		if(ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
			mDBLogic_AI.close();
			n_res = mDBLogic_AI.getSession("webtemplate");
			if( n_res < 0 ) {
				Util.sleep(3000);
				return;
			}
		}
		
		// back off for a minute after a JSON or send-stat failure
		if(jsonFailAbnormal) {
			jsonFailAbnormal = false;
			Util.sleep(60000);
		}
		setStatus(888000);
	}
	
	/**
	 * Closes all three sessions, whether or not their channel is enabled, then runs shutdown,
	 * which blocks for 10 s before logging the stop.
	 */
	public void doRequestStop() {
		mDBLogic_SMS.close();
		mDBLogic_MMS.close();
		mDBLogic_AI.close();
		shutdown();
		setStatus(888003);
	}
	
    public void shutdown() {
    	setStatus(888002);    	
    	mLogSys.info("[%s] starting shutdown.......", this.getName());

    	Util.sleep(10000);
 		
    	mLogSys.info("[%s] is stop.", this.getName());
    	mLogModule.info("[%s] is stop.", this.getName());
    }
	
    public void run() {
    	startStatex();
    }
    
    /**
     * Maps the counts onto checker slots 0 to 5 in the order SMS ready, wait, received, then MMS
     * ready, wait, received. A slot is false only when its count is strictly above the threshold;
     * with a threshold of 100, a count of 100 stays true and 101 turns false. The map must have
     * been seeded by initializeHt first, or parseInt gets a missing value.
     */
    public void checkStat(){
        int sms_rdy  = Integer.parseInt(mHtUnionSendStat.get("SMS_READY"));
        int sms_wrpt = Integer.parseInt(mHtUnionSendStat.get("SMS_WAIT_REPORT"));
        int sms_rrpt = Integer.parseInt(mHtUnionSendStat.get("SMS_RECEIVED_REPORT"));
        int mms_rdy  = Integer.parseInt(mHtUnionSendStat.get("MMS_READY"));
        int mms_wrpt = Integer.parseInt(mHtUnionSendStat.get("MMS_WAIT_REPORT"));
        int mms_rrpt = Integer.parseInt(mHtUnionSendStat.get("MMS_RECEIVED_REPORT"));

        if(sms_rdy > ConfigInfo.AI_TH_SMS_READY){
	        mCsChecker.updateState(0, false);
        }else{
	        mCsChecker.updateState(0, true); 
        }

        if(sms_wrpt > ConfigInfo.AI_TH_SMS_WAIT_REPORT){
	        mCsChecker.updateState(1, false);
        }else{
	        mCsChecker.updateState(1, true); 
        }

        if(sms_rrpt > ConfigInfo.AI_TH_SMS_RECEIVED_REPORT){
	        mCsChecker.updateState(2, false);
        }else{
	        mCsChecker.updateState(2, true); 
        }

        if(mms_rdy > ConfigInfo.AI_TH_MMS_READY){
	        mCsChecker.updateState(3, false);
        }else{
	        mCsChecker.updateState(3, true); 
        }

        if(mms_wrpt > ConfigInfo.AI_TH_MMS_WAIT_REPORT){
	        mCsChecker.updateState(4, false);
        }else{
	        mCsChecker.updateState(4, true); 
        }

        if(mms_rrpt > ConfigInfo.AI_TH_MMS_RECEIVED_REPORT){
	        mCsChecker.updateState(5, false);
        }else{
	        mCsChecker.updateState(5, true); 
        }

    }

	/**
	 * Runs every 3 s but does real work only once the interval has passed. It reads counts,
	 * updates checker state, optionally saves to the web-template table, optionally posts to the
	 * server, and logs a summary. An early return leaves mSendTime unchanged, so the whole cycle
	 * is retried right after recovery.
	 */
	public void doNormal() {
		long currentTime = 0L;
		long SMS_SS_DBT = 0L;
		long MMS_SS_DBT = 0L;
		
		initializeHt();		
						
		if(System.currentTimeMillis() - mSendTime > FREQ_SSFC ) {
			
			SMS_SS_DBT = getSMSSendStatCNT();
			MMS_SS_DBT = getMMSSendStatCNT();
			// Each count method returns -1 when its channel is disabled, so a negative result
			// counts as a failure only for an enabled channel.
			if((ConfigInfo.IS_AGENT_USE_SMS && SMS_SS_DBT < 0) || (ConfigInfo.IS_AGENT_USE_MMS && MMS_SS_DBT < 0)) {
				setStatus(888001);
				Util.sleep(3000);
				return;
			}
						
        	checkStat();
			
        	// Saving comes before the HTTP call; a failed save skips the send for this pass and
        	// triggers the one-minute back-off.
        	if(ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {				
				if(saveSendstatData() < 0) {
					jsonFailAbnormal = true;
		        	setStatus(888001);
		        	return;
				}
			}

			String returnVal_Result_SS = "";
			String returnVal_DESC_SS = "";

			currentTime = System.currentTimeMillis();	   					
			
	    	if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
	    		// JSON_PART is the whole shared map. When the web template is enabled, it also
	    		// carries the TNAME and WID entries that saveSendstatData added.
	    		paramToSend_SendStat = String.format("CLIENTID=%s&JSON_PART=%s",ConfigInfo.AI_CLIENT_ID,getSendStatInfo());
		    	returnVal_SendStat = httpUtil.httpCall(ConfigInfo.AI_URL_SENDSTAT, paramToSend_SendStat);
		    	mLogModule.debug("[SendStatSender] SendStat Send, Parameter=[%s]",paramToSend_SendStat);

				returnJsonMap_SendStat = null;
				try{
					// The reply must be a flat JSON object of strings. If parsing fails, the map
					// stays null and the next check returns before logging or updating mSendTime.
					returnJsonMap_SendStat = mJson.readValue(returnVal_SendStat, new TypeReference<Map<String, String>>() {
					});
					
				}catch(Exception e){ 
					mLogSys.error("[%s] Collecting Server Error!! Confirm server connection or check Config File, Return Val_SS=[%s]", "SendStatSender",returnVal_SendStat);
					jsonFailAbnormal = true;
					setStatus(888001);
				}
				
				if(returnJsonMap_SendStat == null){
					return;
				}
				
				returnVal_Result_SS = returnJsonMap_SendStat.get("RESULT");
				returnVal_DESC_SS = returnJsonMap_SendStat.get("DESC");
			}
			
			mLogModule.info("------------------------------Send State---------------------------------");
			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				mLogModule.info("[RSLT] : %s", returnVal_Result_SS);
				mLogModule.info("[DESC] : %s", returnVal_DESC_SS);
			}
			mLogModule.info("[Client ID] : %s",ConfigInfo.AI_CLIENT_ID);
			if(ConfigInfo.IS_AGENT_USE_SMS) {
				mLogModule.info("[SRDY   ] : %s",mHtUnionSendStat.get("SMS_READY"));
				mLogModule.info("[SWRPT  ] : %s",mHtUnionSendStat.get("SMS_WAIT_REPORT"));
				mLogModule.info("[SRRPT  ] : %s",mHtUnionSendStat.get("SMS_RECEIVED_REPORT"));
			}
			
			if(ConfigInfo.IS_AGENT_USE_MMS) {
				mLogModule.info("[MRDY   ] : %s",mHtUnionSendStat.get("MMS_READY"));
				mLogModule.info("[MWRPT  ] : %s",mHtUnionSendStat.get("MMS_WAIT_REPORT"));
				mLogModule.info("[MRRPT  ] : %s",mHtUnionSendStat.get("MMS_RECEIVED_REPORT"));
			}

	    	mLogModule.info("[SMS_DBT] : %s", SMS_SS_DBT);
   			mLogModule.info("[MMS_DBT] : %S", MMS_SS_DBT);
	    	mLogModule.info("[NT     ] : %S", System.currentTimeMillis() - currentTime);
			mLogModule.info("-------------------------------------------------------------------------\n");

			// A result other than "1000" is logged as an error, but the pass still counts as sent,
			// and the next attempt waits a full interval.
			if (ConfigInfo.IS_AGENT_USE_AGENTINFO && !"1000".equals(returnVal_Result_SS)) {
				mLogSys.error("[%s]_SendStat Error Occurred, Result Code=[%s], Desc=[%s]",  "SendStatSender", returnVal_Result_SS, returnVal_DESC_SS);
			}
			// Emptying the map here is safe because the next pass seeds it again through
			// initializeHt.
			mHtUnionSendStat.clear();
			mSendTime = System.currentTimeMillis();
		}
		Util.sleep(3000);
	}
	

	/**
	 * On a serialization error it returns an empty string and flags the failure, but doNormal
	 * still sends the request with that empty JSON_PART.
	 */
	public String getSendStatInfo() {
		String jsonString = "";

		try {
			jsonString = mJson.writeValueAsString(mHtUnionSendStat);
		} catch (Exception e) {
			mLogSys.error("[%s]_SS Making Jason String Error", "SendStatSender");
			jsonFailAbnormal = true;
        	setStatus(888001);
		}
		return jsonString;		
	}
	
	
	/**
	 * Returns the query's elapsed time as reported by the DB logic, or -1 when SMS is disabled or
	 * the select fails. A PersistenceException in the error message is treated as success: counts
	 * are zeroed and 0 is returned.
	 */
	public synchronized long getSMSSendStatCNT() {
		long DBT = 0;
	    String sms_ReadyCNT = "0";
	    String sms_WaitRPTCNT = "0";
	    String sms_RCVRPTCNT = "0";

	    String query_id =  mModuleName + ".get_sms_send_que_cnt";

		if(!ConfigInfo.IS_AGENT_USE_SMS) {
	    	return -1L;
		}
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("TNAME",mDBLogic_SMS.sendTableName);
        hm.put("CNAME","TR_SENDSTAT");

        List<HashMap<String, String>> list = mDBLogic_SMS.select(query_id, hm);
        DBT = mDBLogic_SMS.getElapseTime();

        if (list == null) {
			if (mDBLogic_SMS.getErrMsg().contains("PersistenceException")) {
				mHtUnionSendStat.put("SMS_READY", "0");
				mHtUnionSendStat.put("SMS_WAIT_REPORT", "0");
				mHtUnionSendStat.put("SMS_RECEIVED_REPORT", "0");
				return 0L;
			} else {
				mLogSys.error("[CM-1003]select fail. err=[" + mDBLogic_SMS.getErrMsg() + "]");
				return -1;
			}
        }

        // Each row pairs a status value with its CNT. Rows whose status matches none of the three
        // configured codes are ignored, and a status with no row keeps its "0" default.
        for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> data = (HashMap<String, String>) list.get(i);
			if(ConfigInfo.SMS_STATUS_READY.equals(data.get("TR_SENDSTAT"))) {
				sms_ReadyCNT = String.valueOf(data.get("CNT"));
			} else if(ConfigInfo.SMS_STATUS_WAIT_RPT.equals(data.get("TR_SENDSTAT"))) {
				sms_WaitRPTCNT = String.valueOf(data.get("CNT"));
			} else if(ConfigInfo.SMS_STATUS_GET_RPT.equals(data.get("TR_SENDSTAT"))) {
				sms_RCVRPTCNT = String.valueOf(data.get("CNT"));
			}
        }
        
        if(sms_ReadyCNT != null){
			mHtUnionSendStat.put("SMS_READY", sms_ReadyCNT);
        }
        if(sms_WaitRPTCNT != null){
			mHtUnionSendStat.put("SMS_WAIT_REPORT", sms_WaitRPTCNT);
        }
        if(sms_RCVRPTCNT != null){
			mHtUnionSendStat.put("SMS_RECEIVED_REPORT", sms_RCVRPTCNT);
        }
		
		// Thresholds are stored next to the counts so the payload and the saved row carry both.
		mHtUnionSendStat.put("TH_SMS_READY", ConfigInfo.AI_TH_SMS_READY + "");
		mHtUnionSendStat.put("TH_SMS_WAIT_REPORT", ConfigInfo.AI_TH_SMS_WAIT_REPORT + "");
		mHtUnionSendStat.put("TH_SMS_RECEIVED_REPORT", ConfigInfo.AI_TH_SMS_RECEIVED_REPORT + "");

		return DBT;		
	}
	
        /**
         * Same as the SMS version, except that any failed select returns -1, with no
         * PersistenceException exception.
         */
        public synchronized long getMMSSendStatCNT() {
		long DBT = 0;
	    String mms_ReadyCNT = "0";
	    String mms_WaitRPTCNT = "0";
	    String mms_RCVRPTCNT = "0";

	    String query_id =  mModuleName + ".get_mms_send_que_cnt";

		if(!ConfigInfo.IS_AGENT_USE_MMS) {
	    	return -1L;
		}
		
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("TNAME",mDBLogic_MMS.sendTableName);
        hm.put("CNAME","STATUS");

        List<HashMap<String, String>> list = mDBLogic_MMS.select(query_id, hm);
        DBT = mDBLogic_MMS.getElapseTime();
        
        if (list == null) {
			mLogSys.error("[CM-1003]select fail. err=[" + mDBLogic_MMS.getErrMsg() + "]");
			mDBLogic_MMS.getErrCodeType();
			DBErrorType type = DBErrorType.INVALID_DB_INFORMATION;
			return -1;
        }
		
        // Status is read from the STATUS column here, not TR_SENDSTAT, because hm names that
        // column for this table.
        for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> data = (HashMap<String, String>) list.get(i);
			if(ConfigInfo.MMS_STATUS_READY.equals(data.get("STATUS"))) {
				mms_ReadyCNT = String.valueOf(data.get("CNT"));
			} else if(ConfigInfo.MMS_STATUS_WAIT_RPT.equals(data.get("STATUS"))) {
				mms_WaitRPTCNT = String.valueOf(data.get("CNT"));
			} else if(ConfigInfo.MMS_STATUS_GET_RPT.equals(data.get("STATUS"))) {
				mms_RCVRPTCNT = String.valueOf(data.get("CNT"));
			}
        }
        
        if(mms_ReadyCNT != null){
			mHtUnionSendStat.put("MMS_READY", mms_ReadyCNT);
        }
        if(mms_WaitRPTCNT != null){
			mHtUnionSendStat.put("MMS_WAIT_REPORT", mms_WaitRPTCNT);
        }
        if(mms_RCVRPTCNT != null){
			mHtUnionSendStat.put("MMS_RECEIVED_REPORT", mms_RCVRPTCNT);
        }
        
		mHtUnionSendStat.put("TH_MMS_READY", ConfigInfo.AI_TH_MMS_READY + "");
		mHtUnionSendStat.put("TH_MMS_WAIT_REPORT", ConfigInfo.AI_TH_MMS_WAIT_REPORT + "");
		mHtUnionSendStat.put("TH_MMS_RECEIVED_REPORT", ConfigInfo.AI_TH_MMS_RECEIVED_REPORT + "");
		
		return DBT;		
	}
	
	/**
	 * Upserts the current snapshot, keyed by WID, into the send-stat table. The check_wid select
	 * decides the path: an empty result inserts, and any other result, including a null list from
	 * a failed select, updates. It returns the elapsed time, or the negative insert or update
	 * result, which doNormal treats as failure.
	 */
	public synchronized long saveSendstatData() {
	
		long DBT = 0;
		int n_res = -1;
		String query_id = mModuleName + ".check_wid";
		
	   	// TNAME and WID go into the shared map itself because that map is the query parameter
	   	// object, so they stay in it for the JSON send that follows.
	   	mHtUnionSendStat.put("TNAME", mDBLogic_AI.sendstatTableName);
		mHtUnionSendStat.put("WID",ConfigInfo.WT_WID);

		List<HashMap<String,String>> list = mDBLogic_AI.select(query_id, mHtUnionSendStat);
	  
	    if(list != null && list.size() == 0) {
	    	query_id = mModuleName + ".insert_sendstat_data";
	    	n_res = mDBLogic_AI.insert(query_id, mHtUnionSendStat);
	    	
	    	if(n_res < 0) {
	    		mLogModule.error("[WT] Send Stat - insert error");
		    	return n_res;
	    	}
	    	mLogModule.info("[WT] Send Stat - There are no matching cilentid, insert data");
	    } else {
	    	query_id = mModuleName + ".update_sendstat_data";
	    	n_res = mDBLogic_AI.update(query_id, mHtUnionSendStat);
	    	
	    	if(n_res < 0) {
	    		mLogModule.error("[WT] Send Stat - update error");
	    		return n_res;
	    	}else {
	    		mLogModule.info("[WT] Send Stat - Data update complete");
	    	}
	    	
	    }
	    
	    DBT = mDBLogic_AI.getElapseTime();
		return DBT;	  
	}

}
