/*
 * Periodically takes speed figures from the shared SendSpeedCounter singleton, optionally stores
 * them in the database, posts them to two configured URLs and logs the outcome. doNormal rolls the
 * counter's day over when the yyyyMMdd date changes, sends once per FREQ_SPD interval, saves the
 * counter to its data file every 30 seconds and then sleeps 3 seconds. A failure in building a
 * payload, saving to the database or parsing a reply sets jsonFailAbnormal and status 888001.
 * doAbnormal reopens the webtemplate session, then either waits a minute or clears and
 * reinitialises the counter before setting status 888000.
 */
package priralio.agentinfo.module;

import java.util.Hashtable;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.log.AgentLog;
import priralio.common.util.HttpUtil;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import yoyozo.logx.LogPool;
import yoyozo.template.Statex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class SendSpeedSender extends Statex implements Runnable {
	private SendSpeedCounter artCounter = SendSpeedCounter.getInstance(); 
	/**
	 * Example: a setting of 5 gives 5 * 60 * 1000 = 300000 ms between sends.
	 */
	final long FREQ_SPD = ConfigInfo.AI_SEND_FREQ_SPD * 60 * 1000; // 분 단위 설정값을 ms로 변환
	HttpUtil httpUtil = new HttpUtil();
	String paramToSend_SendSpeed = ""; //SPD 호출용 Param
	String paramToSend_SendSpeed10Min = ""; //SPA 호출용 Param
	String returnVal_SendSpeed = ""; // SPD 수신 String
	String returnVal_SendSpeed10Min = ""; // SPA 수신 String
	String mModuleName = "ai";
	int TIME_COUNT = 1;
	
	/**
	 * Starting at 0 makes the first doNormal call send at once, because the elapsed time far
	 * exceeds FREQ_SPD.
	 */
	protected long mSendTime = 0;
	/**
	 * doAbnormal reads this flag to choose a 60-second wait instead of reinitialising the counter,
	 * and then clears it.
	 */
	boolean jsonFailAbnormal = false;
	ObjectMapper mJson = new ObjectMapper();

	protected AgentLog mLogModule = new AgentLog();
	protected AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());
	public DBLogicMyBatis mDBLogic_AI = null;
	Map<String, String> returnJsonMap_SendSpeed = null;
	Map<String, String> returnJsonMap_SendSpeed10Min = null;
	
	protected String mUpdatedDay = "";
	/**
	 * Starting at 0 makes the first doNormal call write the data file.
	 */
	protected long mFileSaveTime = 0;
	
	public SendSpeedSender() {
		mLogModule.setLogger(mModuleName);
		mDBLogic_AI = new DBLogicMyBatis(3);
		setName( getClass().getSimpleName() );
		mLogSys.info("[%s] starts.", getName());
		// The current day is given to the counter so that it starts with the same date that
		// doNormal compares against.
		mUpdatedDay = Timex.toFormat("yyyyMMdd");
		artCounter.setUpdatedDay(mUpdatedDay);
		setStatus(888001);
	}
	
	/**
	 * On a negative result from initializeDataFile it sleeps 3 seconds and returns, leaving the
	 * status unchanged.
	 */
	public void doPreparation() {
		artCounter.clearQueue();
		if ( artCounter.initializeDataFile() < 0 ) {
			Util.sleep( 3 * 1000 );
			return;
		}
		setStatus(888001);
	}
	
	@Override
	public void run() {
		startStatex();
	}
	
	/**
	 * The database is closed and the counter written to file before shutdown, so the last counts
	 * are saved; shutdown sets 888002 and waits 10 seconds before 888003 is set here.
	 */
	public void doRequestStop() {
		mDBLogic_AI.close();
		artCounter.writeToFile();
		shutdown();
		setStatus(888003);
	}
	
	public void shutdown() {
		setStatus(888002);
		mLogSys.info("[%s] starting shutdown.......", getName() );
		Util.sleep( 10 * 1000 );
		mLogSys.info("[%s] is stop.", getName() );
		mLogModule.info("[%s] is stop.", getName() );
	}
	
	public void doNormal() {
		String responseTime = "";
		String responseTime10Min = "";
		long currentTime = 0;


		// Comparing the stored day with today's string detects a date change, so doDateChange runs
		// once per change, before the new day is stored.
		if ( !mUpdatedDay.equals(Timex.toFormat("yyyyMMdd")) ) { //날짜가 바뀐 경우
			artCounter.doDateChange();
			mUpdatedDay = Timex.toFormat("yyyyMMdd");
			artCounter.setUpdatedDay(mUpdatedDay);
		} else {
			mUpdatedDay = Timex.toFormat("yyyyMMdd");
			artCounter.setUpdatedDay(mUpdatedDay);
		}

		// Example with 300000 ms: after a send at time 0, the next send happens on the first call
		// made more than 300000 ms later.
		if ( System.currentTimeMillis() - mSendTime > FREQ_SPD) {
			Hashtable<String, String> tempHt = new Hashtable<>();
			
			// SPA 값 받기
			responseTime10Min = artCounter.getResponseTime10Min();
			// A null means the JSON part could not be built; the return comes before any send and
			// leaves mSendTime unchanged, so the next normal pass tries again.
			if(responseTime10Min == null) {
				jsonFailAbnormal = true;
				mLogSys.error("[%s]_SPD Making Jason String Error", "Speed_Error_Sender");
				setStatus(888001);
				return;
			}
			
			// The 'all' data is saved right after the 10-minute figure is read, and 'default'
			// after the interval figure; a negative result from either stops the send.
			if(ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
				if(artCounter.saveSpeedData(mDBLogic_AI, mModuleName, "all") < 0) {
					jsonFailAbnormal = true;
					setStatus(888001);
					return;
				}
			}
			
			// SPD 값 받기
			responseTime = artCounter.getResponseTime();
			if(responseTime == null) {
				jsonFailAbnormal = true;
				mLogSys.error("[%s]_SPD Making Jason String Error", "Speed_Error_Sender");
				setStatus(888001);
				return;
			}
																 
			if(ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
				if(artCounter.saveSpeedData(mDBLogic_AI, mModuleName, "default") < 0) {
					jsonFailAbnormal = true;
					setStatus(888001);
					return;
				}
			}
			
			String returnVal_Result_SP = ""; //결과값
			String returnVal_DESC_SP = ""; //결과값 내용
			String returnVal_Result_SP10M = ""; //결과값
			String returnVal_DESC_SP10M = ""; //결과값 내용
			
			currentTime = System.currentTimeMillis(); //Log용 시간 저장
			
			
			// Log values are fetched whether or not sending is on, because the SMS and MMS lines
			// below print them either way.
			tempHt = artCounter.getLogVal(); //Log용 데이터 세팅
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				// Both request bodies use CLIENTID and JSON_PART form fields, and the JSON text is
				// inserted as it is.
				paramToSend_SendSpeed10Min = String.format("CLIENTID=%s&JSON_PART=%s", ConfigInfo.AI_CLIENT_ID, responseTime10Min);
				paramToSend_SendSpeed = String.format("CLIENTID=%s&JSON_PART=%s", ConfigInfo.AI_CLIENT_ID, responseTime);
				
				// Both calls are made before either reply is checked, so the second is sent even
				// if the first reply fails to parse.
				returnVal_SendSpeed = HttpUtil.httpCall(ConfigInfo.AI_URL_SENDSPEED,  paramToSend_SendSpeed);

				returnJsonMap_SendSpeed = stringToJsonMapper(returnVal_SendSpeed, "SPD");
				
				returnVal_SendSpeed10Min = HttpUtil.httpCall(ConfigInfo.AI_URL_SENDSPEED_ALL,  paramToSend_SendSpeed10Min);
				returnJsonMap_SendSpeed10Min = stringToJsonMapper(returnVal_SendSpeed10Min, "SPD");
				
				// This return skips the logging and leaves mSendTime as it was; stringToJsonMapper
				// has already set the failure flag and the status.
				if((returnJsonMap_SendSpeed == null) || (returnJsonMap_SendSpeed10Min == null)) { // 수신된 Data에 대한 예외처리
					return;
				}

				returnVal_Result_SP = returnJsonMap_SendSpeed.get("RESULT");
				returnVal_DESC_SP = returnJsonMap_SendSpeed.get("DESC");
				
				returnVal_Result_SP10M = returnJsonMap_SendSpeed10Min.get("RESULT");
				returnVal_DESC_SP10M = returnJsonMap_SendSpeed10Min.get("DESC");
				
					// Only the code 1000 counts as success, so a missing RESULT, read as null,
					// also logs an error.
					if (!("1000".equals(returnVal_Result_SP))) { // 결과값에 따른 예외처리
						mLogModule.error("[%s]_SendSpeed Error Occurred, Result Code=[%s], Desc=[%s]", "Speed_Error_Seneder ", returnVal_Result_SP, returnVal_DESC_SP );
					}
					if (!("1000".equals(returnVal_Result_SP10M))) { // 결과값에 따른 예외처리
						mLogModule.error("[%s]_SendSpeed Error Occurred, Result Code=[%s], Desc=[%s]", "Speed_Error_Seneder ", returnVal_Result_SP10M, returnVal_DESC_SP10M);
					}
			}
			
			mLogModule.info("------------------------------Send Speed---------------------------------");
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				mLogModule.info("[RSLT] : %s", returnVal_Result_SP);
				mLogModule.info("[DESC] : %s", returnVal_DESC_SP);
			}
			mLogModule.info("[Client ID] : %s", ConfigInfo.AI_CLIENT_ID);
			
			if(ConfigInfo.IS_AGENT_USE_SMS) {
				mLogModule.info("[S_SAVG] : %s, [S_SMAX] : %s ,[S_UAVG] : %s,[S_UMAX] : %s", tempHt.get("SMS_DB_SELECT_AVG"), tempHt.get("SMS_DB_SELECT_MAX"), tempHt.get("SMS_DB_UPDATE_AVG"), tempHt.get("SMS_DB_UPDATE_MAX"));
			}
			if(ConfigInfo.IS_AGENT_USE_MMS) {
				mLogModule.info("[M_SAVG] : %s, [M_SMAX] : %s ,[M_UAVG] : %s,[M_UMAX] : %s", tempHt.get("MMS_DB_SELECT_AVG"), tempHt.get("MMS_DB_SELECT_MAX"), tempHt.get("MMS_DB_UPDATE_AVG"), tempHt.get("MMS_DB_UPDATE_MAX"));
			}
			
			// The elapsed milliseconds since currentTime cover both HTTP calls and the parsing of
			// the replies.
			mLogModule.info("[NT    ] : %S", System.currentTimeMillis() - currentTime);
				mLogModule.info("-------------------------------------------------------------------------\n");
				mLogModule.debug("[SpeedSpeedSender] SendSpeed Send, Parameter=[%s]", paramToSend_SendSpeed);
				mLogModule.debug("[SpeedSpeedSenderAll] SendSpeedAll Send, Parameter=[%s]", paramToSend_SendSpeed10Min);

			
			// The time is updated only after a full pass, so any early return above leads to
			// another attempt on the next call.
			mSendTime = System.currentTimeMillis();
		}
		// The counter is saved every 30000 ms, independent of the send interval.
		if ( System.currentTimeMillis() - mFileSaveTime > 30 * 1000 ) {
			artCounter.writeToFile();
			mFileSaveTime = System.currentTimeMillis();
			
		}
		Util.sleep(3*1000);
	}
	
	public void doAbnormal() {
		int n_res = 0;
		
		if ( ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE ) {
			mDBLogic_AI.close();
			// A negative session result sleeps 3 seconds and returns, leaving the status
			// unchanged.
			if ( (n_res=mDBLogic_AI.getSession("webtemplate")) < 0 ) {
				Util.sleep( 3 * 1000 );
				return;
			}
		}
		if (jsonFailAbnormal == true) {
			jsonFailAbnormal = false;
			Util.sleep(60*1000);
		} else {
			artCounter.clearQueue();
			if ( artCounter.initializeDataFile() < 0 ) {
				Util.sleep( 3 * 1000 );
				return;
			}
		}
		setStatus(888000);
	}
	/**
	 * Parses the reply as a JSON object of string values; on any exception it logs the raw reply,
	 * sets the failure flag and status 888001, and returns null.
	 */
	public Map<String, String> stringToJsonMapper(String srcString, String moduleName) { //포멧 체크
		Map<String, String> returnJsonMap = null;
		
		try {
			returnJsonMap = mJson.readValue(srcString, new TypeReference<Map<String, String>>() {});
			
		} catch (Exception e) {
			mLogSys.error("[%s] Collecting Server Error!! Confirm server connection or check Config File, ReturnVal_%s=[%s]", "SendSpeedSender", moduleName, srcString);
			jsonFailAbnormal = true;
			setStatus(888001);
		}
		return returnJsonMap; // Hashmap 전달 Return
	}
}
