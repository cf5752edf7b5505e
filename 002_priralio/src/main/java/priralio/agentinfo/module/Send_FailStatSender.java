/*
 * Counts each day's SMS and MMS send failures and reports them, with send-queue state, to two
 * collector URLs. Failure events arrive on two stat queues (CURRTIME in epoch ms, FAILCODE);
 * calcData drains them into per-module counters, which are restored from and saved to one-line
 * slash-separated files under the data directory. run hands control to Statex through startStatex,
 * and the methods move it between states with setStatus. Each doNormal pass handles the day
 * change, drains the queues and saves the files; once FREQ_SSFC has passed, it also fills the two
 * shared maps from the DB or the counters, posts them as JSON, optionally stores them in the AI
 * database, logs the replies and clears the maps.
 */
package priralio.agentinfo.module;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.log.AgentLog;
import priralio.common.resource.ResourceManager;
import priralio.common.util.HttpUtil;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import yoyozo.logx.LogPool;
import yoyozo.queue.Que;
import yoyozo.sql.error.DBErrorType;
import yoyozo.template.Statex;
import yoyozo.util.Time;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class Send_FailStatSender extends Statex implements Runnable {	
	
	/**
	 * Both count files live in this directory under HOME_DIR.
	 */
	final String ROOT_PATH= (ConfigInfo.HOME_DIR + File.separator + "data");
    /**
     * Holds one line "day/dup/spam/", written by writeToFile and parsed by readFromFile.
     */
    final String FILE_NAME_SMS = "FCD_SMS.data"; // FailCountData
    /**
     * Holds one line "day/dup/deny/file/" in the same way.
     */
    final String FILE_NAME_MMS = "FCD_MMS.data"; // FailCountData
    final String FILE_PATH_SMS = ROOT_PATH + File.separator + FILE_NAME_SMS;
    final String FILE_PATH_MMS = ROOT_PATH + File.separator + FILE_NAME_MMS;
    
    /**
     * Report interval in milliseconds: AI_SEND_FREQ_SSFC counts minutes, so a value of 5 gives
     * 300000.
     */
    final long FREQ_SSFC = 60 * 1000 * ConfigInfo.AI_SEND_FREQ_SSFC;// HashTable Send Frequency (1000 * 60 = 1MIN)  
    /**
     * Starting at 0 makes the first doNormal pass send at once, because the current time minus 0
     * exceeds the interval.
     */
    protected long mSendTime = 0L;
    
    /**
     * The yyyyMMdd day the counters belong to; readFromFile restores file counts only when the
     * file's day equals it.
     */
    private String mUpdatedDay = "";
    private String mSavedDay = "";
    
    public DBLogicMyBatis mDBLogic_SMS = null;
    public DBLogicMyBatis mDBLogic_MMS = null;
    public DBLogicMyBatis mDBLogic_AI = null;
    
    String mModuleName = "ai";
    int mModuleType;
    protected AgentLog mLogModule = new AgentLog();
    protected AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());
   
    /**
     * Send-state values, all strings. initializeHt fills them with zeros, the queue-count getters
     * overwrite them, and CLIENTID, UPDATE_DATE and TNAME are added before the map is used. The
     * map is cleared after each send.
     */
    HashMap<String, String> mHtUnionSendStat = new HashMap<String, String>();
    /**
     * Fail-count values, filled the same way; the MMS deny count is stored under the key
     * MMS_SPAM_CNT.
     */
    HashMap<String, String> mHtUnionFailStat = new HashMap<String, String>();

    ObjectMapper mJson= null;
    /**
     * Stamps UPDATE_DATE in the outgoing JSON with the current time as yyyyMMddHHmmss.
     */
    Time t = new Time("yyyyMMddHHmmss");
    HttpUtil httpUtil = new HttpUtil();
    
    String paramToSend_SendStat = "";
    String paramToSend_FailCount = "";
    String returnVal_SendStat = "";
    String returnVal_FailCount = "";
    Map<String, String> returnJsonMap_SendStat = null;
    Map<String, String> returnJsonMap_FailCount = null;
  
	/**
	 * The SMS and MMS queues of failure events; calcData pops every entry from each.
	 */
	public Que<HashMap<String, String>> mFailCntQueSMS	= null;
	public Que<HashMap<String, String>> mFailCntQueMMS	= null;

    // In the File....
    private int mDupFailSMS;
	private int mSpamFailSMS;
	
    private int mDupFailMMS;
    private int mDenyFailMMS;
    private int mFileFailMMS;
    
 	/**
 	 * Opens the SMS, MMS and AI DB logic objects, gets the two FailCnt stat queues and sets
 	 * mUpdatedDay to today before any file is read. Setting the day first lets readFromFile
 	 * restore only counts saved on the same day.
 	 */
 	public Send_FailStatSender() {
 		mLogModule.setLogger(mModuleName);
 		setName(getClass().getSimpleName());
 		mLogSys.info("[%s] starts.", getName());
 		
 		mDBLogic_SMS = new DBLogicMyBatis(0); //sms
		mDBLogic_MMS = new DBLogicMyBatis(1); //mms
		mDBLogic_AI = new DBLogicMyBatis(3); //ai
		
		mJson = new ObjectMapper();
		mFailCntQueSMS = ResourceManager.getStatQue("stat", "sms", "FailCnt");
	    mFailCntQueMMS = ResourceManager.getStatQue("stat", "mms", "FailCnt");
		   	
 		mUpdatedDay = Timex.toFormat("yyyyMMdd");
 		setStatus(888006);
 	}
 	
 	/**
 	 * Puts every key back with "0", so the JSON keeps its full key set even when a module is off
 	 * or a query fails. doNormal calls it each pass because the maps are cleared after each send.
 	 */
 	public void initializeHt() {
 		//SS HT (Send_Stat) initializing
 		mHtUnionSendStat.put("SMS_READY", "0");
 		mHtUnionSendStat.put("SMS_WAIT_REPORT", "0");
 		mHtUnionSendStat.put("SMS_RECEIVED_REPORT", "0");
 		mHtUnionSendStat.put("MMS_READY", "0");
 		mHtUnionSendStat.put("MMS_WAIT_REPORT", "0");
 		mHtUnionSendStat.put("MMS_RECEIVED_REPORT", "0");

 		//FC HT (Fail_Count) initializing
 		mHtUnionFailStat.put("SMS_DUP_CNT", "0");
 		mHtUnionFailStat.put("SMS_SPAM_CNT", "0");
 		mHtUnionFailStat.put("MMS_DUP_CNT", "0");
 		mHtUnionFailStat.put("MMS_SPAM_CNT", "0");
 		mHtUnionFailStat.put("MMS_FILE_CNT", "0");
 	}
 	
 	//Fail_counters Initialize
 	public void initializeCounts() {
 		// Called at preparation before the files are loaded, and at a day change after the
 		// previous counts are flushed.
 		mDupFailSMS = 0;
 		mSpamFailSMS = 0;
 		
 		mDupFailMMS = 0;
 		mDenyFailMMS = 0;
 		mFileFailMMS = 0;
 	}
 	
 	
 	/**
 	 * The counters are zeroed first, so the file values, if they are from today, are the only
 	 * starting point.
 	 */
 	public void doPreparation() {
 		//Fail counters and data file Initialize
 		initializeCounts();
 		initializeDataFile();
 		
 		setStatus(888001);
 	}
  
 	/**
 	 * For each enabled module, loads its file if it exists, or else creates an empty one, then
 	 * rewrites both files with today's day. If a file cannot be created the method returns at
 	 * once, so nothing is written.
 	 */
 	public void initializeDataFile() {
 		//File Access (read and calc data)
 	 	if (ConfigInfo.IS_AGENT_USE_SMS) {
 	 		File f = new File(FILE_PATH_SMS);
 	 		if(f.exists()) readFromFile("sms");
 	 		else {
 	 			try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
 	 		}
 	 	}
 	 	if (ConfigInfo.IS_AGENT_USE_MMS) {
 	 		File f = new File(FILE_PATH_MMS);
 	 		if(f.exists()) readFromFile("mms");
 	 		else {
 	 			try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
 	 		}
 	 	}
 	 	
 		//File write
 		writeToFile();		
 	}
 	
 	//File read
 	synchronized public void readFromFile(String module_name) {
 		// Reads only the first line. For example "D/3/1/" splits into ["D","3","1"], because split
 		// drops the trailing empty token. If D equals mUpdatedDay, dup becomes 3 and spam 1;
 		// otherwise the counters stay as they were.
 		if(module_name.equalsIgnoreCase("sms")){
 			String line = "";
 			try {
 	            File file = new File(FILE_PATH_SMS);
 	            FileReader fileReader = new FileReader(file);
 	            BufferedReader reader = new BufferedReader(fileReader);
 	            line = reader.readLine();
 	        } catch (FileNotFoundException e) {
 	            e.printStackTrace();
 	        } catch (IOException e) {
 	            e.printStackTrace();
 	        }
     		
 	        String[] splitLine = null; //0=Date /1=dupCnt /2=spamCnt 
 	        // An empty file, or a failed read, leaves line null, and the method returns with
 	        // nothing changed.
 	        if(line != null) {
 	        	splitLine = line.split("/");
 	        }  
 	        if(splitLine == null) return;
 	        // The SMS branch always sets mSavedDay.
 	        mSavedDay = splitLine[0];
 	        if(mSavedDay.equals(mUpdatedDay)) {
 	        	// A non-numeric field throws NumberFormatException, which is not caught here.
 	        	mDupFailSMS = Integer.parseInt(splitLine[1]);
		        mSpamFailSMS = Integer.parseInt(splitLine[2]);
 	        }	 //같으면 갱신
 		}
 		if(module_name.equalsIgnoreCase("mms")){
 			String line = "";
 			try {
 	            File file = new File(FILE_PATH_MMS);
 	            FileReader fileReader = new FileReader(file);
 	            BufferedReader reader = new BufferedReader(fileReader);
 	            line = reader.readLine();	 
 	        } catch (FileNotFoundException e) {
 	            e.printStackTrace();
 	        } catch (IOException e) {
 	            e.printStackTrace();
 	        }
     		
 	        String[] splitLine = null; //0=Date /1=dupCnt /2=denyCnt /3=FileCnt
 	        if(line != null) {
 	        	splitLine = line.split("/");
 	        }  
 	        if(splitLine == null) return;
 	        // mSavedDay is set here only if the SMS branch did not set it, so when both files are
 	        // read, the MMS counts are restored according to the SMS file's day.
 	        if(mSavedDay.length() <= 0) mSavedDay = splitLine[0];

 	        if(mSavedDay.equals(mUpdatedDay)) {
 	        	mDupFailMMS = Integer.parseInt(splitLine[1]);
		        mDenyFailMMS = Integer.parseInt(splitLine[2]);
		        mFileFailMMS = Integer.parseInt(splitLine[3]);
 	        }
 		}
 	}
 	//File write
 	synchronized public void writeToFile() {	
 		// calcData runs first so that queued events are counted before saving. Each FileWriter
 		// truncates its file, leaving exactly one line with the current day and the counters and a
 		// trailing slash. Write errors are printed, and that module is skipped.
 		calcData();	
 		if (ConfigInfo.IS_AGENT_USE_SMS) {
 			try { 		   
 			 FileWriter fWriter = new FileWriter(FILE_PATH_SMS);
 		 	 BufferedWriter writer = new BufferedWriter(fWriter);
 		 	 		 	 
 		 	 String data = "";
 			 // Stamps the file with the day at the time of writing, not with mUpdatedDay.
 			 data +=  Timex.toFormat("yyyyMMdd") + "/";
 			 data += mDupFailSMS + "/";
 			 data += mSpamFailSMS + "/";
 			 writer.write(data);
 			 writer.close();
 		 	
 			} catch(Exception e) {
 				e.printStackTrace();
 			  }
 		}
 	 	 
 	 	if (ConfigInfo.IS_AGENT_USE_MMS) {
 	 		try { 		   
 	 		 	FileWriter fWriter = new FileWriter(FILE_PATH_MMS);
 	 		 	BufferedWriter writer = new BufferedWriter(fWriter);
 		 	 		 		
 	 		 	String data = "";
 	 		 	data += Timex.toFormat("yyyyMMdd") + "/";
 	 		 	data += mDupFailMMS + "/";
 	 		 	data += mDenyFailMMS + "/";
 	 		 	data += mFileFailMMS + "/";
 	 		 	writer.write(data);
 	 		 	writer.close();
 	 		 	
 	 		} catch(Exception e) {
 	 			e.printStackTrace();
 	 		}
 		}
 	}
 
 	public void doAbnormal() {
		// Reconnects each enabled DB in turn: SMS, then MMS, then AI. At the first negative
		// getSession it sleeps 3 s and returns without setting status 888000; only when all
		// succeed is 888000 set.
		int n_res = 0;
		if (ConfigInfo.IS_AGENT_USE_SMS) {
			mDBLogic_SMS.close();
			n_res = mDBLogic_SMS.getSession();
			if (n_res < 0) {
				Util.sleep(3000);
				return;
			}
		}
		
		if (ConfigInfo.IS_AGENT_USE_MMS) {
			mDBLogic_MMS.close();
			n_res = mDBLogic_MMS.getSession();
			if (n_res < 0) {
				Util.sleep(3000);
				return;
			}
		}
		
		if (ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
			mDBLogic_AI.close();
			n_res = mDBLogic_AI.getSession();
			if (n_res < 0) {
				Util.sleep(3000);
				return;
			}
		}
		setStatus(888000);
	}
 	
 	//Reconnects the module's DB, true on success
 	boolean doAbnormalForDB(String module_name) {
 		// Success requires a positive session result, so zero counts as failure here, unlike
 		// doAbnormal. A name other than sms or mms returns false.
 		boolean result = false;
 		if (module_name.equalsIgnoreCase("sms")) {
			mDBLogic_SMS.close();
			if (mDBLogic_SMS.getSession() > 0) {
				result = true;
			}
		} 
 		if (module_name.equalsIgnoreCase("mms")) {
 			mDBLogic_MMS.close();
			if (mDBLogic_MMS.getSession() > 0) {
				result = true;
			}
 		}
 		return result;
 	} 	
 	
 	public void doRequestStop() {
 		
 		// Closes every DB and then flushes the counts; writeToFile also drains the queues through
 		// calcData. It then waits in shutdown before setting the final status 888003.
 		mDBLogic_SMS.close();
 		mDBLogic_MMS.close();
 		mDBLogic_AI.close(); 		
 		
 		writeToFile();
 		shutdown();
		setStatus(888003);
	}

 	public void shutdown() {
 		// Blocks the calling thread for 10 s between the two log lines.
 		setStatus(888002);
		mLogSys.info("[%s] starting shutdown.......", getName());
		Util.sleep(10000);		
		mLogSys.info("[%s] is stop.", getName());
		mLogModule.info("[%s] is stop.", getName());
 	}
	
 	synchronized public void calcData() {
 		// Uses a formatter of its own. Characters 4 to 8 of yyyyMMddHHmmss are MMdd, so events are
 		// matched on month and day only. An event from the same MMdd in another year is counted.
 		Time t = new Time("yyyyMMddHHmmss");
 		String tmpCurrentDay = t.toFormat(System.currentTimeMillis());
		String currentDay = tmpCurrentDay.substring(4, 8); //현재 날짜(4자)
		String day;
		if(ConfigInfo.IS_AGENT_USE_SMS) {			
			// Drains the queue completely. Events from another day, and codes not listed, are
			// popped and dropped. A missing CURRTIME makes parseLong throw, and a missing FAILCODE
			// makes equals throw a NullPointerException.
			while(mFailCntQueSMS.size() > 0) {
				// This map is replaced at once by the popped entry.
				HashMap<String, String> htTemp = new HashMap<String, String>();

				htTemp = mFailCntQueSMS.pop();
				
				String tmpTime = htTemp.get("CURRTIME");
				long time = Long.parseLong(tmpTime);
		        day = t.toFormat(time).substring(4, 8);
		        if(day.equals(currentDay)) {
		        	String tmpFailCode = htTemp.get("FAILCODE");
		        	// For SMS, code 99 counts as duplicate and 93 as spam.
		        	if(tmpFailCode.equals("99")) mDupFailSMS++;
		        	else if(tmpFailCode.equals("93")) mSpamFailSMS++;
		        }
			}
		}
		if(ConfigInfo.IS_AGENT_USE_MMS) {			
			while(mFailCntQueMMS.size() > 0) {
				HashMap<String, String> htTemp = new HashMap<String, String>();

				htTemp = mFailCntQueMMS.pop();
				
				String tmpTime = htTemp.get("CURRTIME");
				long time = Long.parseLong(tmpTime);
		        day = t.toFormat(time).substring(4, 8);
		        if(day.equals(currentDay)) {
		        	String tmpFailCode = htTemp.get("FAILCODE");
		        	// For MMS, 9009 counts as duplicate, 9003 as deny, and 9005, 9006 and 9007 as
		        	// file failures.
		        	if(tmpFailCode.equals("9009")) mDupFailMMS++;
		        	else if(tmpFailCode.equals("9003")) mDenyFailMMS++;
		        	else if(tmpFailCode.equals("9005") || (tmpFailCode.equals("9006")) || (tmpFailCode.equals("9007"))) mFileFailMMS++;
		        }
			}
		}
	}
 	
 	public void doNormalByMemory() {
 		// Used instead of the DB queries when IS_COLLECT_FROM_DB is false; copies the in-memory
 		// counters into the fail map as strings.
 		if (ConfigInfo.IS_AGENT_USE_SMS) {
 			mHtUnionFailStat.put("SMS_DUP_CNT", String.valueOf(mDupFailSMS));
 			mHtUnionFailStat.put("SMS_SPAM_CNT", String.valueOf(mSpamFailSMS));
 		}
 		if (ConfigInfo.IS_AGENT_USE_MMS) {
 			mHtUnionFailStat.put("MMS_DUP_CNT", String.valueOf(mDupFailMMS));
 			// The deny counter is sent under MMS_SPAM_CNT.
 			mHtUnionFailStat.put("MMS_SPAM_CNT", String.valueOf(mDenyFailMMS));
 			mHtUnionFailStat.put("MMS_FILE_CNT", String.valueOf(mFileFailMMS));
 		}
 	}
	
 	@Override
 	public void run() {
 		startStatex();
	}	
 	
 	public void doNormal() {
 		// One pass of the normal state. Each pass ends with a 30 s sleep.
 		long currentTime1 = 0L;
 		long currentTime2 = 0L;
 		
 		long SMS_SS_DBT = 0L;
 		long SMS_FC_DBT = 0L;
 		long MMS_SS_DBT = 0L;
 		long MMS_FC_DBT = 0L;
 		
		// Puts the zeros back each pass, because the maps were cleared after the last send.
		initializeHt();
				
		// At a day change, the old counts are flushed to the files and then zeroed. Both branches
		// set mUpdatedDay to today.
		if(!mUpdatedDay.equals(Timex.toFormat("yyyyMMdd"))) {
			//날짜가 바뀌었으므로 현재까지의 data를 저장하고 다시 시작한다(전체를 초기화)
			writeToFile();
			initializeCounts();
			mUpdatedDay = Timex.toFormat("yyyyMMdd");
		}
		else
			mUpdatedDay = Timex.toFormat("yyyyMMdd");
		
		// Drains the queues every pass, whether or not a report is due.
		calcData();		
		// The report runs on the first pass after FREQ_SSFC. Since passes sleep 30 s, a 5-minute
		// interval sends about every 5 to 5.5 minutes.
		if (System.currentTimeMillis() - mSendTime > FREQ_SSFC){
			// Each getter returns the DB elapsed time, or -1 if its module is off or the query
			// failed.
			SMS_SS_DBT = getSMSSendStandByCNT();
 			MMS_SS_DBT =  getMMSSendStandByCNT();

			// Fail counts come either from the DB log tables or from the in-memory counters.
			if(ConfigInfo.IS_COLLECT_FROM_DB) {
				SMS_FC_DBT = getSMSFailCNT();
	 			MMS_FC_DBT = getMMSFailCNT(); 
			} else
				doNormalByMemory();
 			
			// Each request body is CLIENTID=<id>&JSON_PART=<json>, and building it also adds
			// CLIENTID and UPDATE_DATE to the maps.
			paramToSend_SendStat = String.format("CLIENTID=%s&JSON_PART=%s", ConfigInfo.AI_CLIENT_ID, getSendStatInfo());
			paramToSend_FailCount = String.format("CLIENTID=%s&JSON_PART=%s", ConfigInfo.AI_CLIENT_ID, getFailStatInfo());
			
			// The NT times logged later run from these marks to the time of logging. They
			// therefore also cover the later HTTP call and the DB saves.
			currentTime1 = System.currentTimeMillis();
			returnVal_SendStat = HttpUtil.httpCall(ConfigInfo.AI_URL_SENDSTAT, paramToSend_SendStat);
			mLogModule.debug("[Send_FailStatSender] SendStat Send, Parameter=[%s]", paramToSend_SendStat);
			
			currentTime2 = System.currentTimeMillis();
			returnVal_FailCount = HttpUtil.httpCall(ConfigInfo.AI_URL_FAILCOUNT, paramToSend_FailCount);
			mLogModule.debug("[Send_FailStatSender] FailCount Send, Parameter=[%s]", paramToSend_FailCount);
			
			// The DB save happens after both posts and before their replies are parsed, so it does
			// not depend on the collector's result.
			if (ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
					//SendStat Data Save to DB
					saveSendstatData();
					//FailCount Data Save to DB
					saveFailcntData();		
			}
			
			//parse collector server responses
			try {
				// Each reply must be a flat JSON object of strings. On a parse error the raw
				// replies are logged, the status is set to 888001 and the pass continues.
				returnJsonMap_SendStat = mJson.readValue(returnVal_SendStat, new TypeReference<Map<String, String>>() {});
				returnJsonMap_FailCount = mJson.readValue(returnVal_FailCount,new TypeReference<Map<String, String>>() {});
			} catch (JsonParseException e) {
				e.printStackTrace();
				mLogSys.error("[%s] Collecting Server Error!! Confirm server connection or check Config File, Return Val_SS=[%s], Return Val_FC=[%s]", "Send_FailStatSender", returnVal_SendStat, returnVal_FailCount);
				setStatus(888001);
			} catch (JsonMappingException e) {
				e.printStackTrace();
				mLogSys.error("[%s] Collecting Server Error!! Confirm server connection or check Config File, Return Val_SS=[%s], Return Val_FC=[%s]", "Send_FailStatSender", returnVal_SendStat, returnVal_FailCount);
				setStatus(888001);
			} catch (IOException e) {
				e.printStackTrace();
				mLogSys.error("[%s] Collecting Server Error!! Confirm server connection or check Config File, Return Val_SS=[%s], Return Val_FC=[%s]", "Send_FailStatSender", returnVal_SendStat, returnVal_FailCount);
				setStatus(888001);
			}
			
			// Ends the pass here when a reply map is null. The file is then not written, the maps
			// are not cleared and mSendTime is not updated, so the next pass tries to send again.
			if(returnJsonMap_SendStat == null || returnJsonMap_FailCount == null) return;
			
			// RESULT "1000" is treated as success by the checks below, and any other value is
			// logged as an error.
			String returnVal_Result_SS = returnJsonMap_SendStat.get("RESULT");
			String returnVal_DESC_SS = returnJsonMap_SendStat.get("DESC");
			String returnVal_Result_FC = returnJsonMap_FailCount.get("RESULT");
			String returnVal_DESC_FC = returnJsonMap_FailCount.get("DESC");
			
			//log collector server results
			mLogModule.info("------------------------------Send State---------------------------------");
			mLogModule.info("[RSLT] : %s", returnVal_Result_SS);
			mLogModule.info("[DESC] : %s", returnVal_DESC_SS);
			mLogModule.info("[Client ID] : %s", ConfigInfo.AI_CLIENT_ID);
			mLogModule.info("[SRDY   ] : %s", mHtUnionSendStat.get("SMS_READY"));
			mLogModule.info("[SWRPT  ] : %s", mHtUnionSendStat.get("SMS_WAIT_REPORT"));
			mLogModule.info("[SRRPT  ] : %s", mHtUnionSendStat.get("SMS_RECEIVED_REPORT"));
			mLogModule.info("[MRDY   ] : %s", mHtUnionSendStat.get("MMS_READY"));
			mLogModule.info("[MWRPT  ] : %s", mHtUnionSendStat.get("MMS_WAIT_REPORT"));
			mLogModule.info("[MRRPT  ] : %s", mHtUnionSendStat.get("MMS_RECEIVED_REPORT"));
			mLogModule.info("[SMS_DBT] : %s", SMS_SS_DBT);
			mLogModule.info("[MMS_DBT] : %S", MMS_SS_DBT);
			mLogModule.info("[NT     ] : %S", System.currentTimeMillis() - currentTime1);
			mLogModule.info("-------------------------------------------------------------------------\n");
			
			mLogModule.info("------------------------------Fail Count---------------------------------");
			mLogModule.info("[RSLT] : %s", returnVal_Result_FC);
			mLogModule.info("[DESC] : %s", returnVal_DESC_FC);
			mLogModule.info("[Client ID] : %s", ConfigInfo.AI_CLIENT_ID);
			mLogModule.info("[SDUP   ] : %s", mHtUnionFailStat.get("SMS_DUP_CNT"));
			mLogModule.info("[SSPAM  ] : %s", mHtUnionFailStat.get("SMS_SPAM_CNT"));
			mLogModule.info("[MDUP   ] : %s", mHtUnionFailStat.get("MMS_DUP_CNT"));
			mLogModule.info("[MSPAM  ] : %s", mHtUnionFailStat.get("MMS_SPAM_CNT"));
			mLogModule.info("[MFILE  ] : %s", mHtUnionFailStat.get("MMS_FILE_CNT"));
			
			if(ConfigInfo.IS_COLLECT_FROM_DB) {
				mLogModule.info("[SMS_DBT] : %s", SMS_FC_DBT);
				mLogModule.info("[MMS_DBT] : %S", MMS_FC_DBT);
			}	
			mLogModule.info("[NT     ] : %S", System.currentTimeMillis() - currentTime2);
			mLogModule.info("-------------------------------------------------------------------------\n");
			
 			if(! "1000".equals(returnVal_Result_SS)) mLogSys.error("[%s]_SendStat Error Occurred, Result Code=[%s], Desc=[%s]", "Send_FailStatSender", returnVal_Result_SS, returnVal_DESC_SS);
 			if(! "1000".equals(returnVal_Result_FC)) mLogSys.error("[%s]_FailCount Error Occurred, Result Code=[%s], Desc=[%s]", "Send_FailStatSender", returnVal_Result_FC, returnVal_DESC_FC);
 			
 			// Saves the counts and clears both maps (initializeHt restores them next pass).
 			// mSendTime is stamped last so that the next interval starts after this send.
 			writeToFile();
 			//HashTable Clear
 			mHtUnionSendStat.clear();
 			mHtUnionFailStat.clear();
 			mSendTime = System.currentTimeMillis();			
		} else {
			// When no report is due, only the counts are saved.
			writeToFile();
		}
		Util.sleep(30000);
	}
 	 
 	//Making String for Transmission - SS
 	public String getSendStatInfo(){
 		// Adds CLIENTID and the current yyyyMMddHHmmss time to the send map and serializes the
 		// whole map. On failure it returns "" and sets status 888001.
 		String jsonString = "";
 		mHtUnionSendStat.put("CLIENTID", ConfigInfo.AI_CLIENT_ID);
 		mHtUnionSendStat.put("UPDATE_DATE", t.toFormat());
 		try {
			jsonString = mJson.writeValueAsString(mHtUnionSendStat);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
			mLogSys.error("[%s]_SS Making Jason String Error", "Send_FailStatSender");
			setStatus(888001);
		} catch (JsonMappingException e) {
			e.printStackTrace();
			mLogSys.error("[%s]_SS Making Jason String Error", "Send_FailStatSender");
			setStatus(888001);
		} catch (IOException e) {
			e.printStackTrace();
			mLogSys.error("[%s]_SS Making Jason String Error", "Send_FailStatSender");
			setStatus(888001);
		}
 		return jsonString;
 	}
 	 
 	//Making String for Transmission - FC
 	public String getFailStatInfo(){
		// Builds the fail-count JSON the same way from the fail map, returning "" and setting
		// 888001 on failure.
		String jsonString = "";
		mHtUnionFailStat.put("CLIENTID", ConfigInfo.AI_CLIENT_ID);
		mHtUnionFailStat.put("UPDATE_DATE", t.toFormat());
		try {
			jsonString = mJson.writeValueAsString(mHtUnionFailStat);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
			mLogSys.error("[%s]_FC Making Jason String Error", "Send_FailStatSender");
			setStatus(888001);
		} catch (JsonMappingException e) {
			e.printStackTrace();
			mLogSys.error("[%s]_FC Making Jason String Error", "Send_FailStatSender");
			setStatus(888001);
		} catch (IOException e) {
			e.printStackTrace();
			mLogSys.error("[%s]_FC Making Jason String Error", "Send_FailStatSender");
			setStatus(888001);
		}
	   	return jsonString;
	} 	
	
	public synchronized long getSMSSendStandByCNT() {
		// Counts SMS rows by TR_SENDSTAT. Each returned row whose status equals a configured
		// ready, wait-report or got-report value sets that count, and other rows are ignored.
		// Statuses with no row stay "0". Returns -1 when SMS is off or the query fails, leaving
		// the map unchanged.
		long DBT = 0L;
	
		String sms_ReadyCNT = "0";
		String sms_WaitRPTCNT = "0";
		String sms_RCVRPTCNT = "0";
		
		String query_id = mModuleName + ".get_sms_send_que_cnt";
		if (!ConfigInfo.IS_AGENT_USE_SMS)  return -1;
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("TNAME", mDBLogic_SMS.sendTableName);
		hm.put("CNAME", "TR_SENDSTAT");

		List<HashMap<String, String>> list = mDBLogic_SMS.select(query_id, hm);
		DBT = mDBLogic_SMS.getElapseTime();
		if (list == null){
			mLogSys.error(String.format("[CM-1003]select fail. err=[%s]",mDBLogic_SMS.getErrMsg()));
			mDBLogic_SMS.getErrCodeType();
			DBErrorType result = DBErrorType.INVALID_DB_INFORMATION;		
			return -1;
		}
		HashMap<String, String> data;
		for (int i=0; i < list.size(); i++) {
			data = list.get(i);
			// String.valueOf turns a missing CNT into the text "null".
			if(ConfigInfo.SMS_STATUS_READY.equals(data.get("TR_SENDSTAT")))	
				sms_ReadyCNT = String.valueOf(data.get("CNT"));
			else if(ConfigInfo.SMS_STATUS_WAIT_RPT.equals(data.get("TR_SENDSTAT")))
				sms_WaitRPTCNT =  String.valueOf(data.get("CNT"));
			else if(ConfigInfo.SMS_STATUS_GET_RPT.equals(data.get("TR_SENDSTAT")))
				sms_RCVRPTCNT =  String.valueOf(data.get("CNT"));
				
		}
		mHtUnionSendStat.put("SMS_READY", sms_ReadyCNT);
		mHtUnionSendStat.put("SMS_WAIT_REPORT", sms_WaitRPTCNT);
		mHtUnionSendStat.put("SMS_RECEIVED_REPORT",	sms_RCVRPTCNT);

		return DBT;
	}
	
	public synchronized long getMMSSendStandByCNT() {
		// The MMS counterpart; it groups by the STATUS column and writes the MMS_ keys.
		long DBT = 0L;
		
		String mms_ReadyCNT = "0";
		String mms_WaitRPTCNT = "0";
		String mms_RCVRPTCNT = "0";

		String query_id = mModuleName + ".get_mms_send_que_cnt";
		if (!ConfigInfo.IS_AGENT_USE_MMS)  return -1;
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("TNAME", mDBLogic_MMS.sendTableName);
		
		hm.put("CNAME", "STATUS");
		
		List<HashMap<String, String>> list = mDBLogic_MMS.select(query_id, hm);
		DBT = mDBLogic_MMS.getElapseTime();
		if (list == null) {
			mLogSys.error(String.format("[CM-1003]select fail. err=[%s]",mDBLogic_MMS.getErrMsg()));
			mDBLogic_MMS.getErrCodeType();
			DBErrorType result = DBErrorType.INVALID_DB_INFORMATION;		
			return -1;
		}
		HashMap<String, String> data;		
		for (int i=0; i < list.size(); i++) {
			data = list.get(i);			
			if(ConfigInfo.MMS_STATUS_READY.equals(data.get("STATUS")))
					mms_ReadyCNT = String.valueOf(data.get("CNT"));
			else if(ConfigInfo.MMS_STATUS_WAIT_RPT.equals(data.get("STATUS")))
				mms_WaitRPTCNT = String.valueOf(data.get("CNT"));
			else if(ConfigInfo.MMS_STATUS_GET_RPT.equals(data.get("STATUS")))
				mms_RCVRPTCNT = String.valueOf(data.get("CNT"));				
		}
		mHtUnionSendStat.put("MMS_READY", mms_ReadyCNT);
		mHtUnionSendStat.put("MMS_WAIT_REPORT", mms_WaitRPTCNT);
		mHtUnionSendStat.put("MMS_RECEIVED_REPORT", mms_RCVRPTCNT);

		return DBT;
	}		
	
	public synchronized long getSMSFailCNT() {
		// Reads the DB's SYS_DATE through the gettime query to name the log table, then reads the
		// dup and spam counts from it. Returns -1 if SMS is off or either query fails.
		long DBT = 0L;
		String smsFailDupCnt  = "0";
		String smsFailSpamCnt = "0";
		
		String query_id = mModuleName + ".get_sms_fail_cnt";
		HashMap<String, String> hm = new HashMap<String, String>();
		
		if (!ConfigInfo.IS_AGENT_USE_SMS)  return -1;
		//HashTable for DB search
		HashMap<String, String> tempHm = new HashMap<String, String>();
		tempHm.put("TNAME", mDBLogic_SMS.sendTableName);
		
		//select the current system time to build the Log Table Name
		String yyyyMM=null;
		List<HashMap<String, String>> tempList = null;
    	HashMap<String, String> tempData = new HashMap<String, String>();

		tempList = mDBLogic_SMS.select(mModuleName + ".gettime", tempHm);
		if (tempList == null) {
			mLogSys.error("[%s] Can't make Log Table Name", "Send_FailStatSender");
			setStatus(888001);
			return -1;
		}
		// Uses the last row; an empty result would make get(-1) throw IndexOutOfBoundsException.
		tempData = tempList.get(tempList.size()-1); // 현재 시스템의 시간 이용
    	
    	if(mDBLogic_SMS.isDivideLogTable)	{
    		// For a monthly log table, the suffix is the first six SYS_DATE characters, yyyyMM.
    		// For schema type "sds" the first two are dropped, giving yyMM, so the name becomes
    		// logTableName_yyMM.
    		yyyyMM = tempData.get("SYS_DATE").substring(0, 6);
    		if ("sds".equals(ConfigInfo.SCHEMA_TYPE)) {
				yyyyMM = yyyyMM.substring(2);
			}
    		hm.put("TNAME", mDBLogic_SMS.logTableName + "_" + yyyyMM);
    	} else	
    		hm.put("TNAME", mDBLogic_SMS.logTableName);
    		
		hm.put("CNAME", "TR_RSLTSTAT");
		mLogModule.debug("[Send_FailStatSender] Get SMS Fail CNT HashTable =[%s]", hm.toString());
		List<HashMap<String, String>> list = mDBLogic_SMS.select(query_id, hm);
		DBT = mDBLogic_SMS.getElapseTime();
		
		if (list == null) {
			mLogSys.error(String.format("[CM-1003]select fail. err=[%s]",mDBLogic_SMS.getErrMsg()));
			mDBLogic_SMS.getErrCodeType();
			DBErrorType result = DBErrorType.INVALID_DB_INFORMATION;		
			return -1;
		}
		HashMap<String, String> data;		
		// Only the last row's values are kept. A missing column becomes the text "null".
		for (int i=0; i < list.size(); i++) {
			data = list.get(i);				
			smsFailDupCnt = String.valueOf(data.get("SMS_FAIL_DUP"));
			smsFailSpamCnt = String.valueOf(data.get("SMS_FAIL_SPAM"));
		}
		mHtUnionFailStat.put("SMS_DUP_CNT", smsFailDupCnt);
		mHtUnionFailStat.put("SMS_SPAM_CNT", smsFailSpamCnt);
		return DBT;		
	}
	
	public synchronized long getMMSFailCNT() {
		// The MMS counterpart, using the RSLT column. Its deny count is stored under MMS_SPAM_CNT,
		// the same key doNormalByMemory uses.
		long DBT = 0L;
		String mmsFailDenyCnt = "0";
		String mmsFailFileCnt = "0";
		String mmsFailDupCnt = "0";
		
		if (!ConfigInfo.IS_AGENT_USE_MMS)  return -1;
		
		String query_id = mModuleName + ".get_mms_fail_cnt";
		HashMap<String, String> hm = new HashMap<String, String>();
		
		//HashTable for DB search
		HashMap<String, String> tempHm = new HashMap<String, String>();
		tempHm.put("TNAME", mDBLogic_MMS.sendTableName);
			
		//select the current system time to build the Log Table Name
		String yyyyMM=null;
		List<HashMap<String, String>> tempList = null;
    	HashMap<String, String> tempData = new HashMap<String, String>();

		tempList = mDBLogic_MMS.select(mModuleName + ".gettime", tempHm);
		if (tempList == null) {
			mLogSys.error("[%s] Can't make Log Table Name", "Send_FailStatSender");
			setStatus(888001);
			return -1;
		}
		// An empty result throws here, as in the SMS version.
		tempData = tempList.get(tempList.size()-1);
    	
		if(mDBLogic_MMS.isDivideLogTable)	{
    		yyyyMM = tempData.get("SYS_DATE").substring(0, 6); 
    		if ("sds".equals(ConfigInfo.SCHEMA_TYPE)) {
				yyyyMM = yyyyMM.substring(2);
			}
    		hm.put("TNAME", mDBLogic_MMS.logTableName + "_" + yyyyMM);
    	} else	
    		hm.put("TNAME", mDBLogic_MMS.logTableName);
		
		hm.put("CNAME", "RSLT");
		mLogModule.debug("[Send_FailStatSender] Get MMS Fail CNT HashTable =[%s]", hm.toString());
		List<HashMap<String, String>> list = mDBLogic_MMS.select(query_id, hm);
		DBT = mDBLogic_MMS.getElapseTime();
		if (list == null){
			mLogSys.error(String.format("[CM-1003]select fail. err=[%s]",mDBLogic_MMS.getErrMsg()));
			mDBLogic_MMS.getErrCodeType();
			DBErrorType result = DBErrorType.INVALID_DB_INFORMATION;		
			return -1;
		}
		HashMap<String, String> data;		
		for (int i=0; i < list.size(); i++) {
			data = list.get(i);				
			mmsFailDenyCnt = String.valueOf(data.get("MMS_FAIL_DENY"));
			mmsFailFileCnt = String.valueOf(data.get("MMS_FAIL_FILE"));
			mmsFailDupCnt = String.valueOf(data.get("MMS_FAIL_DUP"));
		}
		mHtUnionFailStat.put("MMS_DUP_CNT", mmsFailDupCnt);
		mHtUnionFailStat.put("MMS_SPAM_CNT", mmsFailDenyCnt);
		mHtUnionFailStat.put("MMS_FILE_CNT", mmsFailFileCnt);
		return DBT;		
	}

	public synchronized long saveSendstatData() {
	// Upserts the send map for this client. TNAME is put into the shared map, which is then passed
	// as the parameters for the check_clientid select and for the insert or update. An empty
	// select result inserts; anything else, including a failed (null) select, updates. Returns the
	// elapsed time of the last DB call.
	long DBT = 0L;
		String query_id = null;
		
		query_id = mModuleName + ".check_clientid";
		mHtUnionSendStat.put("TNAME", mDBLogic_AI.sendstatTableName);
		List<HashMap<String, String>> list = mDBLogic_AI.select(query_id, mHtUnionSendStat);
		if(list != null && list.size() == 0) {
		    query_id = mModuleName + ".insert_sendstat_data";
		    mDBLogic_AI.insert(query_id, mHtUnionSendStat);
		    mLogModule.info("[WT] Send Stat - There are no matching cilentid, insert data");
		}
		else {
			query_id = mModuleName + ".update_sendstat_data";
			mDBLogic_AI.update(query_id, mHtUnionSendStat);
			mLogModule.info("[WT] Send Stat - Data update complete");
		}
		DBT = mDBLogic_AI.getElapseTime();
		return DBT;
	}
	
	public synchronized long saveFailcntData() {
		// The same upsert for the fail map, with the fail-count table name as TNAME and the
		// failstat insert and update queries.
		long DBT = 0L;
		String query_id = null;
		
		query_id = mModuleName + ".check_clientid";
		mHtUnionFailStat.put("TNAME", mDBLogic_AI.failcntTableName);
		List<HashMap<String, String>> list = mDBLogic_AI.select(query_id, mHtUnionFailStat);		
		if(list != null && list.size() == 0) {
		    query_id = mModuleName + ".insert_failstat_data";
		    mDBLogic_AI.insert(query_id, mHtUnionFailStat);
		    mLogModule.info("[WT] Fail Count - There are no matching cilentid, insert data");
		}
		else {
			query_id = mModuleName + ".update_failstat_data";
			mDBLogic_AI.update(query_id, mHtUnionFailStat);
			mLogModule.info("[WT] Fail Count - Data update complete");
		}
		DBT = mDBLogic_AI.getElapseTime();
		return DBT;
	}
}
