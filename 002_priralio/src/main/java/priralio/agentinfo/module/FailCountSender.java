/*
 * Counts message send failures per day for SMS and MMS, keeps them in a one-line slash-separated
 * file per module, and periodically reports them as JSON over HTTP and, when web templates are
 * enabled, into database tables. Failure events arrive as maps on two shared statistics queues;
 * calcData drains them into per-code counters and a few category counters, and getTop5Fails ranks
 * the codes by count. doNormalByMemory or the DB getters then fill the shared map
 * mHtUnionFailStat, which is serialized and sent. The class extends Statex: doPreparation loads
 * the saved file, doNormal performs one reporting pass ending in a 3-second sleep, doAbnormal
 * reopens DB sessions, and doRequestStop closes them and saves. Counters reset when the calendar
 * day changes, and the file is rewritten on every pass, so a restart on the same day resumes from
 * it.
 */
package priralio.agentinfo.module;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.log.AgentLog;
import priralio.common.resource.ResourceManager;
import priralio.common.util.HttpUtil;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import yoyozo.logx.LogPool;
import yoyozo.queue.Que;
import yoyozo.sql.error.DBErrorType;
import yoyozo.template.Statex;
import yoyozo.util.Time;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 * @FileName : FailCountSender.java
 * @desc Client->Server Fail Count 전송
 * 		1) AI Server로 전송
 * 		2) Log view 노출
 */
public class FailCountSender extends Statex implements Runnable {

	/**
	 * Directory holding both per-day count files; FILE_PATH_SMS and FILE_PATH_MMS are built from
	 * it.
	 */
	final String ROOT_PATH = ConfigInfo.HOME_DIR + File.separator + "data";
	final String FILE_NAME_SMS = "FCD_SMS.data";
	final String FILE_NAME_MMS = "FCD_MMS.data";
	final String FILE_PATH_SMS = ROOT_PATH + File.separator + FILE_NAME_SMS;
	final String FILE_PATH_MMS = ROOT_PATH + File.separator + FILE_NAME_MMS;
	/**
	 * Report interval converted from minutes to milliseconds; for example, a setting of 5 gives
	 * 5*60*1000 = 300000 ms between sends in doNormal.
	 */
	final long FREQ_SSFC = ConfigInfo.AI_SEND_FREQ_SSFC * 60 * 1000;

	/**
	 * Time of the last report. Starting at 0 makes the first doNormal pass send at once, because
	 * the elapsed time exceeds any realistic interval.
	 */
	protected long mSendTime  = 0;
	/**
	 * Day (yyyyMMdd) the in-memory counters belong to. doNormal compares it with today to decide
	 * when to reset, and readFromFile only loads a file whose stored day matches it.
	 */
	private String mUpdatedDay 	= "";
	/**
	 * Day read from the first field of a saved file; once the SMS file has set it, the MMS read
	 * reuses it instead of its own first field.
	 */
	private String mSavedDay 	= "";

	public DBLogicMyBatis mDBLogic_SMS = null;
	public DBLogicMyBatis mDBLogic_MMS = null;
	public DBLogicMyBatis mDBLogic_AI = null;

	String mModuleName = "ai";
	int	   mModuleType;

	protected AgentLog  mLogModule = new AgentLog();
	protected AgentLog  mLogSys = new AgentLog( LogPool.getSysLogger() );

	/**
	 * Report payload keyed by field name. initializeHt, doNormalByMemory or the DB getters and the
	 * save methods fill it; getFailCountInfo serializes it; doNormal clears it after each send.
	 */
	HashMap<String, String> mHtUnionFailStat = new HashMap<String, String>();
	ObjectMapper mJson = null;
	/**
	 * Set when JSON building or reply parsing fails, so that doAbnormal waits an extra 60 seconds
	 * once before setting its final status.
	 */
	boolean jsonFailAbnormal = false;
	/**
	 * Formatter used by initializeHt for the UPDATE_DATE stamp; calcData builds its own local
	 * instance.
	 */
	Time t = new Time("yyyyMMddHHmmss");

	String paramToFailCount = "";
	String mReturnValFailCount = "";
	String mReturnValFailCount_ALL = "";
	Map<String, String> mReturnJsonMap_FailCount = null;
	Map<String, String> mReturnJsonMap_FailCount_ALL = null;

	/**
	 * Running count for today per fail code string, restored from the file and incremented by
	 * calcData.
	 */
	Hashtable<String, Integer> mHtTotalFailCntSMS = null;
	Hashtable<String, Integer> mHtTotalFailCntMMS = null;
	/**
	 * Ranked rows built by getTop5Fails, each a table with CODE and CNT strings. At least five
	 * rows exist after ranking, so doNormalByMemory can read indexes 0 to 4.
	 */
	ArrayList<Hashtable<String, String>> mArrTop5FailsSMS = null;
	ArrayList<Hashtable<String, String>> mArrTop5FailsMMS = null;

	/**
	 * Queues of failure events obtained from ResourceManager; each event map must carry CURRTIME
	 * as epoch-millisecond text and FAILCODE.
	 */
	public Que<HashMap<String, String>> mFailCntQueSMS = null;
	public Que<HashMap<String, String>> mFailCntQueMMS = null;

	/**
	 * Category counters for today; they are written to and restored from the data file alongside
	 * the per-code table.
	 */
	private int mDupFailSMS;
	private int mSpamFailSMS;

	private int mDupFailMMS;
	private int mDenyFailMMS;
	private int mFileFailMMS;

	/**
	 * Opens three DB logic objects, fetches the two shared queues and records today as
	 * mUpdatedDay, so that readFromFile accepts a file saved earlier the same day.
	 */
	public FailCountSender() {
		mLogModule.setLogger(mModuleName);	
		setName(this.getClass().getSimpleName());
		mLogSys.info("[%s] starts.", this.getName());
		mDBLogic_SMS = new DBLogicMyBatis(0);
		mDBLogic_MMS = new DBLogicMyBatis(1);
		mDBLogic_AI = new DBLogicMyBatis(3);
		mJson = new ObjectMapper();
		mFailCntQueSMS = ResourceManager.getStatQue("stat","sms","FailCnt");
		mFailCntQueMMS = ResourceManager.getStatQue("stat","mms","FailCnt");
		mArrTop5FailsSMS = new ArrayList<Hashtable<String, String>>();
		mArrTop5FailsMMS = new ArrayList<Hashtable<String, String>>();

		mHtTotalFailCntSMS = new Hashtable<String, Integer>();
		mHtTotalFailCntMMS = new Hashtable<String, Integer>();

		mUpdatedDay = Timex.toFormat("yyyyMMdd");
		setStatus (888006);
	}

	/**
	 * Seeds the payload with zero category counts, the client id and the current timestamp, so
	 * every report carries these keys even when a module is disabled. doNormal calls it at the
	 * start of each pass.
	 */
	public void initializeHt(){
		mHtUnionFailStat.put("SMS_DUP_CNT", "0");
		mHtUnionFailStat.put("SMS_SPAM_CNT", "0");
		mHtUnionFailStat.put("MMS_DUP_CNT", "0");
		mHtUnionFailStat.put("MMS_SPAM_CNT", "0");
		mHtUnionFailStat.put("MMS_FILE_CNT", "0");
		mHtUnionFailStat.put("CLIENTID", ConfigInfo.AI_CLIENT_ID);
		mHtUnionFailStat.put("UPDATE_DATE", t.toFormat());
	}

	/**
	 * Counts are zeroed first, then initializeDataFile overlays whatever was saved today; the
	 * reverse order would wipe the restored values.
	 */
	public void doPreparation() {
		initializeCounts();
		initializeDataFile();
		setStatus (888001);
	}

	/**
	 * Resets each ranking to five placeholder rows with code "0000" and count "0", empties the
	 * per-code tables and zeros the category counters.
	 */
	public void initializeCounts() {
		mArrTop5FailsSMS.clear();
		mArrTop5FailsMMS.clear();

		// 0으로 초기화
		for(int i = 0 ; i < 5 ; i ++){
			Hashtable<String, String> htTmp = new Hashtable<String, String>();
			htTmp.put("CODE", "0000");
			htTmp.put("CNT", "0");
			// Each list gets its own clone, so the SMS and MMS rows never share a table object.
			mArrTop5FailsSMS.add((Hashtable<String, String>) htTmp.clone());
			mArrTop5FailsMMS.add((Hashtable<String, String>) htTmp.clone());
		}

		mHtTotalFailCntSMS.clear();
		mHtTotalFailCntMMS.clear();

		mDupFailSMS = 0;
		mSpamFailSMS = 0;

		mDupFailMMS = 0;
		mDenyFailMMS = 0;
		mFileFailMMS = 0;
	}

	/**
	 * 설명 : Data 파일 초기화
	 * 1) 파일 존재 & Day == UpdatedDay	: 파일 읽고 업데이트
	 * 2) 파일 존재 & Day != UpdatedDay	: 초기화
	 * 3) 파일 존재하지 않음			: 파일생성
	 */ 
	public void initializeDataFile() {

		// For each enabled module, an existing file is read and a missing one is created empty. A
		// creation failure sleeps 30 s, sets status 888001 and returns before the final write. The
		// closing writeToFile drains the queues and rewrites the files with today's date, so a
		// file from an earlier day is replaced by the current counters.
		if(ConfigInfo.IS_AGENT_USE_SMS) {

			File file1 = new File(FILE_PATH_SMS);

			if(file1.exists()) {
				// Read Data
				readFromFile("sms");
			}else {
				try {
					file1.createNewFile();
				} catch (IOException e) {
					mLogSys.error("[%s] Create file fail", "FailCountSender");
					Util.sleep(30000);
					setStatus (888001);
					return;
				}

			}

		}

		if(ConfigInfo.IS_AGENT_USE_MMS) {

			File file1 = new File(FILE_PATH_MMS);

			if(file1.exists()) {
				// Read Data
				readFromFile("mms");
			}else {
				try {
					file1.createNewFile();
				} catch (IOException e) {
					
					mLogSys.error("[%s] Create file fail", "FailCountSender");
					Util.sleep(30000);

					setStatus (888001);
					return;
				}
			}

		}

		writeToFile();

	}

	/**
	 * Parses the single line of a module's file. The SMS layout is day/dup/spam/code/count/... and
	 * the MMS layout is day/dup/deny/file/code/count/...; for example, "yyyyMMdd/3/1/99/3/93/1/"
	 * gives dup 3, spam 1, and codes 99→3 and 93→1. Values are loaded only when the stored day
	 * equals mUpdatedDay, so a file from an earlier day leaves the counters untouched.
	 */
	public synchronized void readFromFile(String module_name) {

		if(module_name.equalsIgnoreCase("sms")) {

			String line = "";

			try {
				File file = new File(FILE_PATH_SMS);
				FileReader fileReader = new FileReader(file);
				BufferedReader reader = new BufferedReader(fileReader);

				// Only the first line is read; writeToFile writes all data as one string without
				// line breaks.
				line = reader.readLine();

			}catch(FileNotFoundException e) {

				mLogSys.error("[%s] File read fail (File not found)", "FailCountSender");
				Util.sleep(30000);
				setStatus (888001);
				return;

			}catch (IOException e) {

				mLogSys.error("[%s] File read fail", "FailCountSender");
				Util.sleep(30000);
				setStatus (888001);
				return;
			}

			String[] splitLine = null;
			if(line!=null) { 
				// The trailing slash written by writeToFile yields no empty last element, because
				// String.split drops trailing empty strings, so the code/count pairs line up.
				splitLine = line.split("/");	
			}

			// 빈 파일이면 읽을 값 없음
			if(splitLine == null) {
				return;
			}
			
			// The SMS file always sets the saved day when it has content; the MMS branch only
			// fills it when it is still empty.
			mSavedDay = splitLine[0];

			if(mSavedDay.equals(mUpdatedDay)){
				mDupFailSMS = Integer.parseInt(splitLine[1]);
				mSpamFailSMS = Integer.parseInt(splitLine[2]);
				// Pairs start after the day and two counters; splitLine[i+1] is the count for code
				// splitLine[i].
				for(int i=3 ; i<splitLine.length ; i=i+2 ) {
					mHtTotalFailCntSMS.put(splitLine[i], Integer.parseInt(splitLine[i+1]));
				}
			}
		}

		if(module_name.equalsIgnoreCase("mms")) {

			String line = "";

			try {
				File file = new File(FILE_PATH_MMS);
				FileReader fileReader = new FileReader(file);
				BufferedReader reader = new BufferedReader(fileReader);

				line = reader.readLine();

			}catch(FileNotFoundException e) {
				mLogSys.error("[%s] File read fail (File not found)", "FailCountSender");
				Util.sleep(30000);
				setStatus (888001);
				return;
			}catch (IOException e) {
				mLogSys.error("[%s] File read fail", "FailCountSender");
				Util.sleep(30000);
				setStatus (888001);
				return;
			}

			String[] splitLine = null;
			if(line!=null) { 
				splitLine = line.split("/");
			} 

			// 빈 파일이면 읽을 값 없음
			if(splitLine == null) {
				return;
			}

			// When the SMS file was read first, its day decides whether the MMS values are loaded;
			// the MMS day field counts only when SMS is disabled or its file was empty.
			if(mSavedDay.length() <= 0){
				mSavedDay = splitLine[0];
			}

			if(mSavedDay.equals(mUpdatedDay)){
				mDupFailMMS = Integer.parseInt(splitLine[1]);
				mDenyFailMMS = Integer.parseInt(splitLine[2]);
				mFileFailMMS = Integer.parseInt(splitLine[3]);
				// MMS has three counters, so the code/count pairs start at index 4.
				for(int i=4 ; i<splitLine.length ; i=i+2 ) {
					mHtTotalFailCntMMS.put(splitLine[i], Integer.parseInt(splitLine[i+1]));
				}
			}
		}

	}

	/**
	 * Drains pending queue events into the counters first via calcData, then overwrites each
	 * enabled module's file with today's date and the current counts, in the layout readFromFile
	 * expects. Hashtable enumeration decides the order of the pairs, which the reader does not
	 * depend on. A write failure sleeps 30 s, sets status 888001 and returns, so an SMS write
	 * failure also skips the MMS file.
	 */
	public synchronized void writeToFile() {

		calcData();

		if(ConfigInfo.IS_AGENT_USE_SMS) { 

			FileWriter fWriter;
			BufferedWriter writer;

			try {
				// FileWriter without append truncates the file, so each call leaves exactly one
				// line.
				fWriter = new FileWriter(FILE_PATH_SMS);
				writer = new BufferedWriter(fWriter);

				String data = "";
				data = data+Timex.toFormat("yyyyMMdd")+"/";
				data = data+mDupFailSMS+"/";
				data = data+mSpamFailSMS+"/";

				Enumeration<String> keys = mHtTotalFailCntSMS.keys();

				while(keys.hasMoreElements()) {
					String key = keys.nextElement();
					data = data+key+"/";
					data = data+mHtTotalFailCntSMS.get(key)+"/";
				} 
				writer.write(data);
				writer.close();

			}catch(Exception e) {
				mLogSys.error("[%s] File write fail", "FailCountSender");
				Util.sleep(30000);
				setStatus (888001);
				return;
			}

		}

		if(ConfigInfo.IS_AGENT_USE_MMS) {

			FileWriter fWriter;
			BufferedWriter writer;

			try {
				fWriter = new FileWriter(FILE_PATH_MMS);
				writer = new BufferedWriter(fWriter);

				String data = "";
				data = data+Timex.toFormat("yyyyMMdd")+"/";
				data = data+mDupFailMMS+"/";
				data = data+mDenyFailMMS+"/";
				data = data+mFileFailMMS+"/";

				Enumeration<String> keys = mHtTotalFailCntMMS.keys();

				while(keys.hasMoreElements()) {
					String key = keys.nextElement();
					data = data+key+"/";
					data = data+mHtTotalFailCntMMS.get(key)+"/";
				} 
				writer.write(data);
				writer.close();

			}catch(Exception e) {
				mLogSys.error("[%s] File write fail", "FailCountSender");
				Util.sleep(30000);
				setStatus (888001);
				return;
			}
		}

	}

	/**
	 * Reopens the DB session of each enabled module in turn. If any session cannot be obtained, it
	 * sleeps 3 s and returns without changing status, so the next attempt starts again from SMS.
	 * Only after all sessions succeed, and after a one-time 60 s wait following a JSON failure, is
	 * status 888000 set.
	 */
	public void doAbnormal() {

		int n_res=0;

		if(ConfigInfo.IS_AGENT_USE_SMS) {
			mDBLogic_SMS.close();
			n_res = mDBLogic_SMS.getSession();
			if (n_res < 0) {
				Util.sleep(3000);
				return;
			}
		}


		if(ConfigInfo.IS_AGENT_USE_MMS) {
			mDBLogic_MMS.close();
			n_res = mDBLogic_MMS.getSession();
			if (n_res < 0) {
				Util.sleep(3000);
				return;
			}
		}

		if(ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
			mDBLogic_AI.close();
			n_res = mDBLogic_AI.getSession("webtemplate");
			if (n_res < 0) {
				Util.sleep(3000);
				return;
			}
		}



		if(jsonFailAbnormal) {
			jsonFailAbnormal = false;
			Util.sleep(60000);
		}

		setStatus(888000);
	}

	/**
	 * Closes all three DB objects whether or not their modules are enabled, saves the counters
	 * through writeToFile, then runs shutdown. shutdown sets 888002 before this method sets
	 * 888003.
	 */
	public void doRequestStop() {

		mDBLogic_SMS.close();
		mDBLogic_MMS.close();
		mDBLogic_AI.close();

		writeToFile();	

		shutdown();
		setStatus(888003);
	}

	/**
	 * Waits 10 s between the starting and stopped log lines.
	 */
	public void shutdown() {

		setStatus(888002);
		mLogSys.info("[%s] starting shutdown.......", getName() );

		Util.sleep(10000);
		mLogSys.info("[%s] is stop.", this.getName());
		mLogModule.info("[%s] is stop.", this.getName());


	}

	/**
	 * Empties both enabled queues, counting only events whose CURRTIME falls on the current day.
	 * The comparison uses characters 4 to 8 of yyyyMMddHHmmss, the MMdd part, so month and day
	 * must match regardless of year; events from other days are popped and discarded. Each kept
	 * event raises its code's count by one and possibly one category counter.
	 */
	public synchronized void  calcData() {

		/*-------------초기화--------------*/ 
		Time t = new Time("yyyyMMddHHmmss");

		String tmpCurrentDay = t.toFormat(System.currentTimeMillis());
		String currentDay = tmpCurrentDay.substring(4, 8);

		if(ConfigInfo.IS_AGENT_USE_SMS) {

			while(mFailCntQueSMS.size() > 0){
				HashMap<String, String> htTemp = new HashMap<String, String>();

				htTemp = mFailCntQueSMS.pop();

				String tmpTime = htTemp.get("CURRTIME");
				long time = Long.parseLong(tmpTime);
				String day = t.toFormat(time).substring(4, 8);

				if(day.equals(currentDay)){
					
					String tmpFailCode = htTemp.get("FAILCODE");

					if (mHtTotalFailCntSMS.containsKey(tmpFailCode)){
						int tmpCnt = mHtTotalFailCntSMS.get(tmpFailCode);
						tmpCnt += 1;
						mHtTotalFailCntSMS.put(tmpFailCode, tmpCnt);
					}else{
						mHtTotalFailCntSMS.put(tmpFailCode, 1);
					}


					// SMS code "99" feeds the dup counter and "93" the spam counter; any other
					// code only appears in the per-code table.
					if(tmpFailCode.equals("99")){
						mDupFailSMS ++;
					} else if(tmpFailCode.equals("93")) {
						mSpamFailSMS ++;
					}

				}
			}
		}

		if(ConfigInfo.IS_AGENT_USE_MMS) {

			while(mFailCntQueMMS.size() > 0){
				HashMap<String, String> htTemp = new HashMap<String, String>();
				htTemp = mFailCntQueMMS.pop();

				String tmpTime = htTemp.get("CURRTIME");
				long time = Long.parseLong(tmpTime);
				String day = t.toFormat(time).substring(4, 8);

				if(day.equals(currentDay)){

					String tmpFailCode = htTemp.get("FAILCODE");

					if (mHtTotalFailCntMMS.containsKey(tmpFailCode)){
						int tmpCnt = mHtTotalFailCntMMS.get(tmpFailCode);
						tmpCnt += 1;
						mHtTotalFailCntMMS.put(tmpFailCode, tmpCnt);
					}else{
						mHtTotalFailCntMMS.put(tmpFailCode, 1);
					}

					// MMS code "9009" feeds dup, "9003" deny, and any of "9005", "9006" or "9007"
					// the file counter.
					if(tmpFailCode.equals("9009")){
						mDupFailMMS ++;
					} else if(tmpFailCode.equals("9003")) {
						mDenyFailMMS ++;
					} else if(tmpFailCode.equals("9005") || tmpFailCode.equals("9006") || tmpFailCode.equals("9007")) {
						mFileFailMMS ++;
					} 

				}
			}
		}



	}

	/**
	 * Rebuilds each enabled module's ranking from its per-code table, sorted by count from highest
	 * to lowest, then pads it with "0000"/"0" rows up to five. All codes are kept, not only five;
	 * consumers read the first five.
	 */
	public void getTop5Fails() {

		if(ConfigInfo.IS_AGENT_USE_SMS) {

			mArrTop5FailsSMS.clear();


			// add top5SMS
			Enumeration<String> keys = mHtTotalFailCntSMS.keys();		
			while(keys.hasMoreElements()){
				Hashtable<String,String> tmpHt = new Hashtable<String,String>();
				String key = keys.nextElement();
				tmpHt.put("CODE", key);
				tmpHt.put("CNT", mHtTotalFailCntSMS.get(key)+"");

				mArrTop5FailsSMS.add((Hashtable<String, String>) tmpHt.clone());
			}

			// sort
			for(int i=0 ; i<mArrTop5FailsSMS.size() ; i++) {
				for(int j=0 ; j<mArrTop5FailsSMS.size() ; j++) {
					if( Integer.parseInt(mArrTop5FailsSMS.get(i).get("CNT")) > Integer.parseInt(mArrTop5FailsSMS.get(j).get("CNT"))) {
						Hashtable<String, String> htTmp1 = mArrTop5FailsSMS.get(i);
						Hashtable<String, String> htTmp2 = mArrTop5FailsSMS.get(j);
						mArrTop5FailsSMS.set(i, (Hashtable<String, String>) htTmp2.clone());
						mArrTop5FailsSMS.set(j, (Hashtable<String, String>) htTmp1.clone());
					}
				}
			}
			int arrSize = mArrTop5FailsSMS.size();

			// Padding keeps indexes 0 to 4 valid when fewer than five codes have failed today.
			if(arrSize<5){
				for(int i=0 ; i<5-arrSize ; i++) {
					Hashtable<String, String> mHt = new Hashtable<String, String>();
					mHt.put("CODE", "0000");
					mHt.put("CNT", "0");
					mArrTop5FailsSMS.add((Hashtable<String, String>) mHt.clone());
				}
			}
		}



		if(ConfigInfo.IS_AGENT_USE_MMS) {

			mArrTop5FailsMMS.clear();

			// add top5MMS
			Enumeration<String> keys = mHtTotalFailCntMMS.keys();
			while(keys.hasMoreElements()){
				Hashtable<String,String> tmpHt = new Hashtable<String,String>();
				String key = keys.nextElement();
				tmpHt.put("CODE", key);
				tmpHt.put("CNT", mHtTotalFailCntMMS.get(key)+"");

				mArrTop5FailsMMS.add((Hashtable<String, String>) tmpHt.clone());	
			}

			// sort
			for(int i=0 ; i<mArrTop5FailsMMS.size() ; i++) {
				for(int j=0 ; j<mArrTop5FailsMMS.size() ; j++) {
					if( Integer.parseInt(mArrTop5FailsMMS.get(i).get("CNT")) > Integer.parseInt(mArrTop5FailsMMS.get(j).get("CNT"))) {
						Hashtable<String, String> htTmp1 = mArrTop5FailsMMS.get(i);
						Hashtable<String, String> htTmp2 = mArrTop5FailsMMS.get(j);
						mArrTop5FailsMMS.set(i, (Hashtable<String, String>) htTmp2.clone());
						mArrTop5FailsMMS.set(j, (Hashtable<String, String>) htTmp1.clone());
					}
				}
			}
			int arrSize = mArrTop5FailsMMS.size();

			if(arrSize<5){
				for(int i=0 ; i<5-arrSize ; i++) {
					Hashtable<String, String> mHt = new Hashtable<String, String>();
					mHt.put("CODE", "0000");
					mHt.put("CNT", "0");
					mArrTop5FailsMMS.add((Hashtable<String, String>) mHt.clone());
				}
			}
		}

	}

	/**
	 * Copies the in-memory counters and the first five ranked rows into the payload for each
	 * enabled module. getTop5Fails must run first, so that each list holds at least five rows.
	 */
	public void doNormalByMemory()
	{
		if(ConfigInfo.IS_AGENT_USE_SMS) {

			mHtUnionFailStat.put("SMS_DUP_CNT", String.valueOf(mDupFailSMS));
			mHtUnionFailStat.put("SMS_SPAM_CNT", String.valueOf(mSpamFailSMS));

			for(int i=0 ; i<5 ; i++) {
				mHtUnionFailStat.put("SMS_CODE_"+(i+1), mArrTop5FailsSMS.get(i).get("CODE"));
				mHtUnionFailStat.put("SMS_CNT_"+(i+1), mArrTop5FailsSMS.get(i).get("CNT"));
			}

		}

		if(ConfigInfo.IS_AGENT_USE_MMS) {

			mHtUnionFailStat.put("MMS_DUP_CNT", String.valueOf(mDupFailMMS));
			// The MMS deny counter is reported under the MMS_SPAM_CNT key.
			mHtUnionFailStat.put("MMS_SPAM_CNT", String.valueOf(mDenyFailMMS));
			mHtUnionFailStat.put("MMS_FILE_CNT", String.valueOf(mFileFailMMS));

			for(int i=0 ; i<5 ; i++) {
				mHtUnionFailStat.put("MMS_CODE_"+(i+1), mArrTop5FailsMMS.get(i).get("CODE"));
				mHtUnionFailStat.put("MMS_CNT_"+(i+1), mArrTop5FailsMMS.get(i).get("CNT"));
			}

		}

	}

	/**
	 * 1. DB 또는 메모리에서 FailCnt 수집
	 * 2. FailCnt JSON화하여 AI 서버로 전송(HttpUtil)
	 * 3. 리턴 값 수신 후 결과 처리(CALL돌리기)
	 */

	public void run() {
		startStatex() ;
	}


	/**
	 * One reporting pass: reset the payload, roll the counters over at a day change, drain the
	 * queues and rank the codes. When FREQ_SSFC has passed since mSendTime, it fills the payload
	 * from the DB or from memory, optionally stores it in DB tables, sends it over HTTP, logs a
	 * summary, saves the file and restarts the interval; otherwise it only saves the file.
	 */
	public void doNormal() {

		long SMS_FC_DBT = 0;
		long MMS_FC_DBT = 0;
		long currentTime = 0;

		// HashTable 초기화(저장되어있던값 삭제)
		initializeHt();

		/*여기서부터 계산*/
		// 시간변경 시 초기화
		if(!mUpdatedDay.equals(Timex.toFormat("yyyyMMdd"))){

			// 먼저 File에 현재 값 기록
			writeToFile();

			// 초기화
			initializeCounts();

			// The day marker moves forward only after the previous counters were written and
			// zeroed.
			mUpdatedDay = Timex.toFormat("yyyyMMdd");

		}else{
			mUpdatedDay = Timex.toFormat("yyyyMMdd");
		}

		// 메모리 계산
		calcData();

		/*Top5*/
		getTop5Fails();

		// 시간체크
		if ( System.currentTimeMillis() - mSendTime > FREQ_SSFC) {

			// DB mode reads the category counts from the log tables and returns elapsed query
			// times for the summary; memory mode uses the counters that calcData maintains.
			if(ConfigInfo.IS_COLLECT_FROM_DB){

				SMS_FC_DBT = getSMSFailCNT();
				MMS_FC_DBT = getMMSFailCNT();

			}else{

				doNormalByMemory();
	
			}


			// Both DB saves must succeed. Either failure sets the JSON failure flag and status
			// 888001 and returns before anything is sent, leaving mSendTime unchanged, so the next
			// pass tries again.
			if(ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
				// 템플릿 처리를 위한 Fail Count 정보 저장
				if(saveFailcntData() < 0){
					jsonFailAbnormal = true;
					setStatus(888001);
					return;
				} else if(saveFailcntAllData() < 0){
					jsonFailAbnormal = true;
					setStatus(888001);
					return;
				}
			}

			String returnVal_Result_FC = "";
			String returnVal_DESC_FC = "";
			String returnVal_Result_FC_ALL = "";
			String returnVal_DESC_FC_ALL = "";
			currentTime = System.currentTimeMillis();

			if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {

				// The same client id and JSON payload are sent to both URLs.
				paramToFailCount = String.format("CLIENTID=%s&JSON_PART=%s", ConfigInfo.AI_CLIENT_ID, getFailCountInfo());
				mReturnValFailCount = HttpUtil.httpCall(ConfigInfo.AI_URL_FAILCOUNT, paramToFailCount);
				mLogModule.debug("[FailCountSender] FailCount Send, Parameter=[%s]", paramToFailCount);
				mReturnValFailCount_ALL = HttpUtil.httpCall(ConfigInfo.AI_URL_FAILCOUNT_ALL, paramToFailCount);
				mLogModule.debug("[FailCountSenderAll] FailCountAll Send, Parameter=[%s]", paramToFailCount);


				try{	
					// A reply that cannot be read as a JSON object of strings sets the failure
					// flag and status 888001, but the pass continues.
					mReturnJsonMap_FailCount = mJson.readValue(mReturnValFailCount, new TypeReference<Map<String, String>>(){});
				}catch(Exception e){
					mLogSys.error("[%s] Collecting Server Error!! Confirm server connection or check Config File, Return Val_FC=[%s]", "FailCountSender", mReturnValFailCount);
					jsonFailAbnormal = true;
					setStatus(888001);
				}

				try{
					mReturnJsonMap_FailCount_ALL = mJson.readValue(mReturnValFailCount_ALL, new TypeReference<Map<String, String>>(){});
				}catch(Exception e){
					mLogSys.error("[%s] Collecting Server Error!! Confirm server connection or check Config File, Return Val_FC_ALL=[%s]", "FailCountSender", mReturnValFailCount_ALL);
					jsonFailAbnormal = true;
					setStatus(888001);

				}

				// Returns before the summary, the file save and the mSendTime update when either
				// reply map is null.
				if(mReturnJsonMap_FailCount == null || mReturnJsonMap_FailCount_ALL == null) {
					return;
				}

				returnVal_Result_FC = mReturnJsonMap_FailCount.get("RESULT");
				returnVal_DESC_FC = (mReturnJsonMap_FailCount.get("DESC"));

				returnVal_Result_FC_ALL = mReturnJsonMap_FailCount_ALL.get("RESULT");
				returnVal_DESC_FC_ALL = mReturnJsonMap_FailCount_ALL.get("DESC");

			}

			///////// FailCount 로그 출력
			// Sysadmin 로그
			// Filecount 로그

			String strSTOP3 = String.format("%s : %s, %s : %s, %s : %s", mHtUnionFailStat.get("SMS_CODE_1"), mHtUnionFailStat.get("SMS_CNT_1"), mHtUnionFailStat.get("SMS_CODE_2"), mHtUnionFailStat.get("SMS_CNT_2"), mHtUnionFailStat.get("SMS_CODE_3"), mHtUnionFailStat.get("SMS_CNT_3"));
			String strMTOP3 = String.format("%s : %s, %s : %s, %s : %s", mHtUnionFailStat.get("MMS_CODE_1"), mHtUnionFailStat.get("MMS_CNT_1"), mHtUnionFailStat.get("MMS_CODE_2"), mHtUnionFailStat.get("MMS_CNT_2"), mHtUnionFailStat.get("MMS_CODE_3"), mHtUnionFailStat.get("MMS_CNT_3"));

			mLogModule.info("------------------------------Fail Count---------------------------------");
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				mLogModule.info("[RSLT] : %s", returnVal_Result_FC );
				mLogModule.info("[DESC] : %s", returnVal_DESC_FC );
			}
			
			mLogModule.info("[Client ID] : %s", ConfigInfo.AI_CLIENT_ID );
			
			if(ConfigInfo.IS_AGENT_USE_SMS) {
				mLogModule.info("[SDUP   ] : %s", mHtUnionFailStat.get("SMS_DUP_CNT"));
				mLogModule.info("[SSPAM  ] : %s", mHtUnionFailStat.get("SMS_SPAM_CNT"));
				mLogModule.info("[STOP3  ] : %s", strSTOP3);
			}
			
			if(ConfigInfo.IS_AGENT_USE_MMS) {
				mLogModule.info("[MDUP   ] : %s", mHtUnionFailStat.get("MMS_DUP_CNT"));
				mLogModule.info("[MSPAM  ] : %s", mHtUnionFailStat.get("MMS_SPAM_CNT"));
				mLogModule.info("[MFILE  ] : %s", mHtUnionFailStat.get("MMS_FILE_CNT"));
				mLogModule.info("[MTOP3  ] : %s", strMTOP3);
			}
			
			if(ConfigInfo.IS_COLLECT_FROM_DB){
				mLogModule.info("[SMS_DBT] : %s", SMS_FC_DBT);
				mLogModule.info("[MMS_DBT] : %S", MMS_FC_DBT);
			}
			
			mLogModule.info("[NT     ] : %S", System.currentTimeMillis()-currentTime);
			mLogModule.info("-------------------------------------------------------------------------\n");

			if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {

				// Any RESULT other than "1000", including a missing one, is written to the system
				// log together with its DESC.
				if( !"1000".equals(returnVal_Result_FC) ){
					mLogSys.error("[%s]_FailCount Error Occurred, Result Code=[%s], Desc=[%s]", "FailCountSender", returnVal_Result_FC, returnVal_DESC_FC);
				}
		
				if( !"1000".equals(returnVal_Result_FC_ALL) ){
					mLogSys.error("[%s]_FailCount Error Occurred, Result Code=[%s], Desc=[%s]", "FailCountSender_ALL", returnVal_Result_FC_ALL, returnVal_DESC_FC_ALL);
				}
			}

			// file 현재상태 write
			writeToFile();
			
			// HashTable 초기화(저장되어있던값 삭제)
			mHtUnionFailStat.clear();

			// 시간 갱신
			mSendTime = System.currentTimeMillis();

		} else {
			// file write
			writeToFile();
		}

		// This pause runs on every path that reaches the end, whether or not a report was sent.
		Util.sleep(3000);
	}

	// Map to Jason String
	public String getFailCountInfo() {

		// Serializes the payload map with Jackson. On failure it flags the error, sets 888001 and
		// returns the empty string, which doNormal still sends as JSON_PART.
		String jsonString = "";
		try{

			jsonString = mJson.writeValueAsString(mHtUnionFailStat);
		}catch(Exception e){

			mLogSys.error("[%s]_FC Making Jason String Error", "FailCountSender");
			jsonFailAbnormal = true;
			setStatus(888001);

		}

		return jsonString;

	}

	/** DB Select SENDLOG table.	 */
	// TR_RSLTSTAT 있다는 가정하에 한 레코드만 읽어옴
	public synchronized long getSMSFailCNT() {

		// Reads the SMS category counts from the log table. The gettime query on the send table
		// first supplies SYS_DATE from its last row; when log tables are split by month, the name
		// gets "_" plus its first six characters (yyyyMM), or the last four of those (yyMM) for
		// schema type "sds". Returns the query time, or -1 when SMS is off or a query fails.
		long DBT = 0;
		String smsFailDupCnt = "0";
		String smsFailSpamCnt = "0";
		String query_id = mModuleName + ".get_sms_fail_cnt";
		HashMap<String,String> hm = new HashMap<String, String>() ;

		if(!ConfigInfo.IS_AGENT_USE_SMS) { 
			return -1;			
		}

		HashMap<String,String> tempHm = new HashMap<String, String>() ;
		tempHm.put("TNAME" , mDBLogic_SMS.sendTableName);

		String yyyyMM = null;
		List<HashMap<String, String>>  tempList = null ;
		HashMap<String, String> tempData = new HashMap<String, String>();

		tempList = mDBLogic_SMS.select(mModuleName + ".gettime", tempHm);

		// can't make Log Table Name
		if(tempList == null) {
			mLogSys.error("[%s] Can't make Log Table Name", "FailCountSender" );
			setStatus (888001);
			return -1;
		}

		tempData = tempList.get(tempList.size()-1);

		if (mDBLogic_SMS.isDivideLogTable) {
			yyyyMM = tempData.get("SYS_DATE").substring( 0, 6);

			if ( "sds".equals( ConfigInfo.SCHEMA_TYPE ) ) {
				yyyyMM = yyyyMM.substring(2);
			}

			hm.put("TNAME"   , mDBLogic_SMS.logTableName + "_" + yyyyMM );
		} else {
			hm.put("TNAME"   , mDBLogic_SMS.logTableName );
		}

		hm.put("CNAME"   , "TR_RSLTSTAT" );

		mLogModule.debug("[FailCountSender] Get SMS Fail CNT HashTable =[%s]", hm.toString());

// 		쿼리가 있다는 가정하에 결과값을 가져옴
		List<HashMap<String, String>> list = mDBLogic_SMS.select( query_id, hm );
		DBT = mDBLogic_SMS.getElapseTime();

		// error occured
		if ( list == null ) {

			mLogSys.error( "[CM-1003]select fail. err=["+mDBLogic_SMS.getErrMsg() + "]" );
			DBErrorType errCodeType = mDBLogic_SMS.getErrCodeType();

			if ( errCodeType == DBErrorType.INVALID_DB_INFORMATION ) {
				// 원인 1 ) DB 접속 이상
				// 원인 2 ) 잘못된 쿼리문 (sql오류,테이블접근권한,로그테이블없음)
			}
			return -1;
		}

		// With several rows only the last row's values remain, and an empty list keeps "0";
		// String.valueOf turns a missing column into the text "null".
		for ( int i = 0; i < list.size(); i++ ) {
			HashMap<String, String> data = (HashMap<String, String>)list.get(i) ;
			smsFailDupCnt = String.valueOf(data.get("SMS_FAIL_DUP"));
			smsFailSpamCnt = String.valueOf(data.get("SMS_FAIL_SPAM"));
		}

		// get DATA
		if(smsFailDupCnt != null) {
			mHtUnionFailStat.put("SMS_DUP_CNT", smsFailDupCnt);
		} 

		if(smsFailSpamCnt != null) {
			mHtUnionFailStat.put("SMS_SPAM_CNT", smsFailSpamCnt);
		}

		return DBT;

	}

	// RSLT 있다는 가정하에 한 레코드만 읽어옴
	public synchronized long getMMSFailCNT() {

		// Same steps as getSMSFailCNT, on the MMS log table with column RSLT; the deny count is
		// stored under MMS_SPAM_CNT.
		long DBT = 0;
		String mmsFailDenyCnt = "0";
		String mmsFailFileCnt = "0";
		String mmsFailDupCnt = "0";

		if(!ConfigInfo.IS_AGENT_USE_MMS) {
			return -1;
		}

		String query_id = mModuleName + ".get_mms_fail_cnt";
		HashMap<String,String> hm = new HashMap<String, String>() ;

		HashMap<String,String> tempHm = new HashMap<String, String>() ;
		tempHm.put("TNAME" , mDBLogic_MMS.sendTableName);

		String yyyyMM = null;
		List<HashMap<String, String>>  tempList = null ;
		HashMap<String, String> tempData = new HashMap<String, String>();

		tempList = mDBLogic_MMS.select(mModuleName + ".gettime", tempHm);

		// can't make Log Table Name
		if(tempList == null) {
			mLogSys.error("[%s] Can't make Log Table Name", "FailCountSender" );
			setStatus (888001);
			return -1;
		}

		tempData = tempList.get(tempList.size()-1);

		if (mDBLogic_MMS.isDivideLogTable) {
			yyyyMM = tempData.get("SYS_DATE").substring( 0, 6);

			if ( "sds".equals( ConfigInfo.SCHEMA_TYPE ) ) {
				yyyyMM = yyyyMM.substring(2);
			}

			hm.put("TNAME"   , mDBLogic_MMS.logTableName + "_" + yyyyMM );
		} else {
			hm.put("TNAME"   , mDBLogic_MMS.logTableName );
		}

		hm.put("CNAME"   , "RSLT" );

		mLogModule.debug("[FailCountSender] Get MMS Fail CNT HashTable =[%s]", hm.toString());

// 		쿼리가 있다는 가정하에 결과값을 가져옴		
		List<HashMap<String, String>> list = mDBLogic_MMS.select( query_id, hm );
		DBT = mDBLogic_MMS.getElapseTime();

		// error occured
		if ( list == null ) {

			mLogSys.error( "[CM-1003]select fail. err=["+mDBLogic_MMS.getErrMsg() + "]" );
			DBErrorType errCodeType = mDBLogic_MMS.getErrCodeType();
			if ( errCodeType == DBErrorType.INVALID_DB_INFORMATION ) {
				// 원인 1 ) DB 접속 이상
				// 원인 2 ) 잘못된 쿼리문 (sql오류,테이블접근권한,로그테이블없음)
			}
			return -1;
		}

		for ( int i = 0; i < list.size(); i++ ) {
			HashMap<String, String> data = (HashMap<String, String>)list.get(i) ;
			mmsFailDenyCnt = String.valueOf(data.get("MMS_FAIL_DENY"));
			mmsFailFileCnt = String.valueOf(data.get("MMS_FAIL_FILE"));
			mmsFailDupCnt = String.valueOf(data.get("MMS_FAIL_DUP"));
		}		

		// get DATA
		if(mmsFailDupCnt != null) {
			mHtUnionFailStat.put("MMS_DUP_CNT", mmsFailDupCnt);
		}

		if(mmsFailDenyCnt != null) {
			mHtUnionFailStat.put("MMS_SPAM_CNT", mmsFailDenyCnt);
		}

		if(mmsFailFileCnt != null) {
			mHtUnionFailStat.put("MMS_FILE_CNT", mmsFailFileCnt);
		}		

		return DBT;

	}

	/**
	 * Upserts the payload into the fail count table. check_wid looks for a row: an empty result
	 * inserts, and anything else, including a null from a failed select, updates. TNAME and WID
	 * are added to the payload itself, so they are also present when getFailCountInfo serializes
	 * it later in the same pass. Returns a negative insert or update result as is, otherwise the
	 * elapsed time.
	 */
	public synchronized long saveFailcntData() {

		long DBT = 0;
		int n_res = -1;	

		String query_id = mModuleName + ".check_wid";

		mHtUnionFailStat.put("TNAME", mDBLogic_AI.failcntTableName);
		mHtUnionFailStat.put("WID", ConfigInfo.WT_WID);

		List<HashMap<String, String>>  list = mDBLogic_AI.select(query_id, mHtUnionFailStat);

		if(list != null && list.size() == 0) {
			// insert
			query_id = mModuleName + ".insert_failstat_data";
			// DAL 삽입(Insert)를 처리한다.
			n_res = mDBLogic_AI.insert(query_id, mHtUnionFailStat);

			if(n_res < 0) {
				mLogModule.error("[WT] Fail Count - insert error");
				return n_res;
			}

			mLogModule.info("[WT] Fail Count - There are no matching cilentid, insert data");

		}else{
			// update
			query_id = mModuleName + ".update_failstat_data";
			// DAL 갱신(UPDATE)를 처리한다.
			n_res= mDBLogic_AI.update(query_id, mHtUnionFailStat);

			if(n_res < 0) {
				mLogModule.error("[WT] Fail Count - update error");
				return n_res;
			}

			mLogModule.info("[WT] Fail Count - Data update complete");
		}

		DBT = mDBLogic_AI.getElapseTime();

		return DBT;
	}

	/**
	 * Same upsert against the second table. It relies on the WID that saveFailcntData already put
	 * in the payload, and doNormal only calls this method after that one succeeded.
	 */
	public synchronized long saveFailcntAllData() {

		long DBT = 0;
		int n_res = 0;	

		String query_id = mModuleName + ".check_wid";

		mHtUnionFailStat.put("TNAME", mDBLogic_AI.failcntallTableName);

		List<HashMap<String, String>>  list = mDBLogic_AI.select(query_id, mHtUnionFailStat);

		if(list != null && list.size() == 0) {
			// insert
			query_id = mModuleName + ".insert_failstatall_data";
			// DAL 삽입(Insert)를 처리한다.
			n_res = mDBLogic_AI.insert(query_id, mHtUnionFailStat);

			if(n_res < 0) {
				mLogModule.info("[WT] Fail Count All - insert error");
				return n_res;
			}

			mLogModule.info("[WT] Fail Count All - There are no matching cilentid, insert data");

		}else{
			// update
			query_id = mModuleName + ".update_failstatall_data";
			// DAL 갱신(UPDATE)를 처리한다.
			n_res= mDBLogic_AI.update(query_id, mHtUnionFailStat);

			if(n_res < 0) {
				mLogModule.info("[WT] Fail Count All - update error");
				return n_res;
			}

			mLogModule.info("[WT] Fail Count All- Data update complete");
		}

		DBT = mDBLogic_AI.getElapseTime();

		return DBT;
	}
	
	/**
	 * Sorts a fixed list of seven integers into descending order by swapping whenever a later
	 * element is larger, then prints 1523, 995, 554, 124, 43, 2, 1; it uses no instance state.
	 */
	public static void main(String[] args)
	{
		String[] s1 = new String[5];
		int[] t1 = new int[5];
		
		for(int i = 0; i < 5; i++)
		{
			s1[i] = "";
			t1[i] = 0;
		}
		
		ArrayList<Integer> arr = new ArrayList<Integer>();
		arr.add(43);
		arr.add(2);
		arr.add(1523);
		arr.add(554);
		arr.add(124);
		arr.add(1);
		arr.add(995);
		
		for(int i = 0; i < arr.size(); i++)
		{
			for(int j = i; j < arr.size(); j++)
			{
				if( arr.get(i) < arr.get(j) )
				{
					int tmp = arr.get(i);
					arr.set(i, arr.get(j));
					arr.set(j, tmp);
				}
			}
		}
		
		
		for(int i = 0; i < arr.size(); i++)
		{
			System.out.println(arr.get(i));
		}

	}
}
