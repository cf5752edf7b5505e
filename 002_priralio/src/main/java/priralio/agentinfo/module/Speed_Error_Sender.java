/*
 * Periodically posts response-speed data and collected error messages to HTTP endpoints from
 * ConfigInfo and logs each reply's RESULT and DESC. doNormal sends the speed JSON once more than
 * FREQ_SPD ms have passed since mSendTime. It then takes the error list from
 * ErrorHistoryCollector, stores it in the DB when the web template is on, clears the collector,
 * and posts each entry before pausing 60 s. Replies go through stringToJsonMapper; a parse failure
 * sets jsonFailAbnormal and status 888001 and ends the pass. doAbnormal reopens the DB session
 * when the web template is on, then sets status 888000.
 */
package priralio.agentinfo.module;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.log.AgentLog;
import priralio.common.util.HttpUtil;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import yoyozo.logx.LogPool;
import yoyozo.template.Statex;
import yoyozo.util.Util;

public class Speed_Error_Sender extends Statex implements Runnable {

	private SendSpeedCounter artCounter = SendSpeedCounter.getInstance();
	private ErrorHistoryCollector aeCollector = ErrorHistoryCollector.getInstance();

	/**
	 * The config value is in minutes and is converted to milliseconds, e.g. 5 becomes 5 * 60 *
	 * 1000 = 300000.
	 */
	final long FREQ_SPD = ConfigInfo.AI_SEND_FREQ_SPD * 60 * 1000;
	HttpUtil httpUtil = new HttpUtil();
	String paramToSend_ErrHistory = "";
	String paramToSend_SendSpeed = "";
	String returnVal_SendSpeed = "";
	String returnVal_ErrHistory = "";
	String mModuleName = "ai";

	int TIME_COUNT = 1;
	/**
	 * Starts at 0, so on the first pass the elapsed time is the whole epoch-millis value and speed
	 * is sent unless FREQ_SPD is larger.
	 */
	protected long mSendTime = 0;
	/**
	 * Set when building a JSON string or parsing a reply fails. doAbnormal reads it: if set, it
	 * only resets the flag and leaves the collector's error set alone; otherwise it clears that
	 * set.
	 */
	boolean jsonFailAbnormal = false;

	ObjectMapper mJson = new ObjectMapper();
	protected AgentLog mLogModule = new AgentLog();
	protected AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());
	public DBLogicMyBatis mDBLogic_AI = null;

	Map<String, String> returnJsonMap_SendSpeed = null;

	public Speed_Error_Sender() {

		mLogModule.setLogger(mModuleName);

		mDBLogic_AI = new DBLogicMyBatis(3);

		setName(this.getClass().getSimpleName());
		mLogSys.info("[%s] starts.", getName());

		setStatus(888001);
	}

	@Override
	public void run() {

		startStatex();
	}

	/**
	 * Closes the DB first. shutdown then sets 888002 and waits 10 s, and only after that is 888003
	 * set.
	 */
	public void doRequestStop() {

		mDBLogic_AI.close();

		shutdown();
		setStatus(888003);
	}

	public void shutdown() {
		setStatus(888002);
		mLogSys.info("[%s] starting shutdown.......", getName());

		Util.sleep(10000); // shutdown하기전 잠시 대기

		mLogSys.info("[%s] is stop.", getName());
		mLogModule.info("[%s] is stop.", getName());

	}

	public void doNormal() {
		// 응답속도와 에러를 API서버로 전송한다.

		ArrayList<String> errSet = new ArrayList<String>();
		String responseTime = "";
		long currentTime1 = 0;
		long currentTime2 = 0;

		// Example: with FREQ_SPD 300000 and mSendTime 1000000, speed is sent only once the clock
		// passes 1300000.
		if ((System.currentTimeMillis() - mSendTime) > FREQ_SPD) {

			Hashtable<String, String> tempHt = new Hashtable<String, String>();
			responseTime = artCounter.getResponseTime(); // 스피드 String
			if (responseTime == null) {
				jsonFailAbnormal = true;
				mLogSys.error("[%s]_SPD Making Jason String Error", Speed_Error_Sender.class.getSimpleName());
				setStatus(888001);
			}
			boolean z = ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE;
			tempHt = artCounter.getLogVal();
			// The speed JSON goes into the JSON_PART field as it is, next to the configured client
			// ID.
			paramToSend_SendSpeed = String.format("CLIENTID=%s&JSON_PART=%s", ConfigInfo.AI_CLIENT_ID, responseTime);
			currentTime1 = System.currentTimeMillis();
			returnVal_SendSpeed = httpUtil.httpCall(ConfigInfo.AI_URL_SENDSPEED, paramToSend_SendSpeed);
			returnJsonMap_SendSpeed = stringToJsonMapper(returnVal_SendSpeed, "SPD");

			if (returnJsonMap_SendSpeed == null) {
				// Returning here skips the error-history step and the 60 s pause. mSendTime is not
				// updated, so speed is sent again on the next pass.
				return; // json mapping error
			}
			String returnVal_Result_SP = returnJsonMap_SendSpeed.get("RESULT");
			String returnVal_DESC_SP = returnJsonMap_SendSpeed.get("DESC");

			// Only "1000" counts as success. Any other code is logged, but the pass continues and
			// mSendTime is still updated.
			if (!"1000".equals(returnVal_Result_SP)) {
				mLogModule.error("[%s]_SendSpeed Error Occurred, Result Code=[%s], Desc=[%s]", "Speed_Error_Seneder ",
						returnVal_Result_SP, returnVal_DESC_SP);
			}

			mLogModule.info("------------------------------Send Speed---------------------------------");
			mLogModule.info("[RSLT] : %s", returnVal_Result_SP);
			mLogModule.info("[DESC] : %s", returnVal_DESC_SP);
			mLogModule.info("[Client ID] : %s", ConfigInfo.AI_CLIENT_ID);
			mLogModule.info("[S_SAVG] : %s, [S_SMAX] : %s ,[S_UAVG] : %s,[S_UMAX] : %s",
					tempHt.get("SMS_DB_SELECT_AVG"), tempHt.get("SMS_DB_SELECT_MAX"), tempHt.get("SMS_DB_UPDATE_AVG"),
					tempHt.get("SMS_DB_UPDATE_MAX"));
			mLogModule.info("[M_SAVG] : %s, [M_SMAX] : %s ,[M_UAVG] : %s,[M_UMAX] : %s",
					tempHt.get("MMS_DB_SELECT_AVG"), tempHt.get("MMS_DB_SELECT_MAX"), tempHt.get("MMS_DB_UPDATE_AVG"),
					tempHt.get("MMS_DB_UPDATE_MAX"));
			// Network time: milliseconds from just before the HTTP call until this log line.
			mLogModule.info("[NT    ] : %S", (System.currentTimeMillis() - currentTime1));
			mLogModule.info("-------------------------------------------------------------------------\n");

			mLogModule.debug("[Speed_Error_Sender ] Send Speed Send, Parameter=[%s]", paramToSend_SendSpeed);
			mSendTime = System.currentTimeMillis();
		}

		// A null list means the collector failed to build its JSON strings, so the flag and 888001
		// are set before returning.
		errSet = aeCollector.getErrSet(); // 에러set를 얻어옴
		if (errSet == null) {
			jsonFailAbnormal = true;
			mLogSys.error("[%s]_EH Making Jason String Error", Speed_Error_Sender.class.getSimpleName());
			setStatus(888001);
			return;
		}

		// 웹 템플릿 사용 시 에러 이력을 DB에 저장
		if (ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
			// The DB insert runs only when the collector's pending table has entries.
			if (aeCollector.mHtErrSet_To_Send.size() > 0) {
				aeCollector.saveErrhistoryData(mDBLogic_AI, mModuleName);
				mLogModule.info("[WT] Error History -  Data insert complete");
			}
		}

		// The collector is cleared before posting. The local errSet still holds the entries that
		// the loop below sends.
		aeCollector.clearErrorSet();

		for (int i = 0; i < errSet.size(); i++) {

			currentTime2 = System.currentTimeMillis();
			Map<String, String> temp_returnJsonMap = null;
			paramToSend_ErrHistory = String.format("CLIENTID=%s&JSON_PART=%s", ConfigInfo.AI_CLIENT_ID, errSet.get(i));
			returnVal_ErrHistory = httpUtil.httpCall(ConfigInfo.AI_URL_ERRORHISTORY, paramToSend_ErrHistory);

			temp_returnJsonMap = stringToJsonMapper(returnVal_ErrHistory, "EH");

			// A parse failure stops the loop here, and the entries after it in errSet are not
			// posted in this pass.
			if (temp_returnJsonMap == null) {
				return; // json mapping error
			}
			String returnVal_Result_EH = temp_returnJsonMap.get("RESULT");
			String returnVal_DESC_EH = temp_returnJsonMap.get("DESC");

			if (!"1000".equals(returnVal_Result_EH)) {
				mLogModule.error("[%s]_ErrorHistory Error Occurred, Result Code=[%s], Desc=[%s]",
						"Speed_Error_Seneder ", returnVal_Result_EH, returnVal_DESC_EH);
			}

			mLogModule.info("-----------------------------Error History-------------------------------");
			mLogModule.info("[RSLT] : %s", returnVal_Result_EH);
			mLogModule.info("[DESC] : %s", returnVal_DESC_EH);
			mLogModule.info("[Client ID] : %s", ConfigInfo.AI_CLIENT_ID);
			mLogModule.info("[ERRMSG ] : %s", errSet.get(i));
			mLogModule.info("[NT     ] : %S", (System.currentTimeMillis() - currentTime2));
			mLogModule.info("-------------------------------------------------------------------------\n");

			mLogModule.debug("[Speed_Error_Sender ] Error History Send, Parameter=[%s]", paramToSend_ErrHistory);
		}

		// Each pass ends with a 60 s pause, so the speed interval is checked at about one-minute
		// steps.
		Util.sleep(60000);

	}

	public void doAbnormal() {

		int n_res = 0;
		if (ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
			mDBLogic_AI.close();
			// A negative session result means reopening failed. The method waits 3 s and returns
			// without changing the status, so recovery is tried again.
			n_res = mDBLogic_AI.getSession();

			if (n_res < 0) {
				Util.sleep(3000);
				return;
			}
		}

		if (jsonFailAbnormal)
			jsonFailAbnormal = false;
		else
			aeCollector.clearErrorSet();

		setStatus(888000);
	}

	/**
	 * Parses a reply as a flat JSON object of strings, e.g. {"RESULT":"1000","DESC":"OK"} becomes
	 * a two-entry map. Each of the three exceptions logs the raw reply, prints the stack trace,
	 * sets jsonFailAbnormal and 888001, and returns null, which callers check for.
	 */
	public Map<String, String> stringToJsonMapper(String srcString, String moduleName) {

		Map<String, String> returnJsonMap = null;

		try {
			returnJsonMap = mJson.readValue(srcString, new TypeReference<Map<String, String>>() {
			});
		} catch (JsonParseException e) {
			mLogSys.error(
					"[%s] Collecting Server Error!! Confirm server connection or check Config File, ReturnVal_%s=[%s]",
					"Speed_Error_Sender", moduleName, srcString);
			e.printStackTrace();
			jsonFailAbnormal = true;
			setStatus(888001);
		} catch (JsonMappingException e) {
			mLogSys.error(
					"[%s] Collecting Server Error!! Confirm server connection or check Config File, ReturnVal_%s=[%s]",
					"Speed_Error_Sender", moduleName, srcString);
			e.printStackTrace();
			jsonFailAbnormal = true;
			setStatus(888001);
		} catch (IOException e) {
			mLogSys.error(
					"[%s] Collecting Server Error!! Confirm server connection or check Config File, ReturnVal_%s=[%s]",
					"Speed_Error_Sender", moduleName, srcString);
			e.printStackTrace();
			jsonFailAbnormal = true;
			setStatus(888001);
		}

		return returnJsonMap;
	}

}
