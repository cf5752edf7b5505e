/*
 * Sends collected error messages one at a time to a configured HTTP endpoint, optionally saving
 * them to a database first, and logs each server reply. doNormal takes the error list from the
 * shared ErrorHistoryCollector singleton, stores it through the web-template DB logic when
 * enabled, posts each entry with the client id, parses each JSON reply into a string map and
 * finally clears the collector's set. A null list, a failed insert or an unparsable reply sets
 * jsonFailAbnormal and status 888001. doAbnormal reopens the DB session when web templates are on,
 * then either sleeps 60 seconds or clears the pending set, and sets status 888000.
 */
package priralio.agentinfo.module;

import java.util.ArrayList;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.log.AgentLog;
import priralio.common.util.HttpUtil;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import yoyozo.logx.LogPool;
import yoyozo.template.Statex;
import yoyozo.util.Util;

public class ErrorHistorySender extends Statex implements Runnable{

	private ErrorHistoryCollector	aeCollector = ErrorHistoryCollector.getInstance();
	/**
	 * Configured minutes converted to milliseconds, e.g. a setting of 5 gives 5*60*1000 = 300000.
	 */
	final long FREQ_SPD = ConfigInfo.AI_SEND_FREQ_SPD*60*1000;
	HttpUtil httpUtil = new HttpUtil();
	
	String paramToSend_ErrHistory = "";
	String paramToSend_SendSpeed = "";
	
	String returnVal_SendSpeed = "";
	String returnVal_ErrHistory = "";
	
	String mModuleName = "ai";
	
	int TIME_COUNT = 1;
	protected long mSendTime = 0;
	
	boolean jsonFailAbnormal = false;
	
	ObjectMapper mJson = new ObjectMapper();
	
	protected AgentLog mLogModule = new AgentLog();	
	protected AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());

	public DBLogicMyBatis mDBLogic_AI = null;
	
	public ErrorHistorySender() {
		
		mLogModule.setLogger(mModuleName);				
		mDBLogic_AI	= new DBLogicMyBatis(3);
		
		setName(this.getClass().getSimpleName());
		mLogSys.info("[%s] starts.", getName());
		
		setStatus(888001);
	}
	
	@Override
	public void run() {
		startStatex();
	}

	/**
	 * The DB connection is closed before shutdown, which blocks for 10 seconds before the final
	 * status is set.
	 */
	public void doRequestStop() {
		mDBLogic_AI.close();
		shutdown();
		setStatus(888003);
	}
	
	public void shutdown() {
		setStatus(888002);
		mLogSys.info("[%s] starting shutdown.......", getName());
		
		Util.sleep(10000);
		mLogSys.info("[%s] is stop.", getName());
		mLogModule.info("[%s] is stop.", getName());
	}
		
	public void doNormal() {
		
		ArrayList<String> errSet = new ArrayList<String>();		

		long currentTime = 0;
		
		//에러정보를 받아온다.
		errSet = aeCollector.getErrSet();

		// A null list is handled like a parse failure, so doAbnormal sleeps rather than clearing
		// the collector's set.
		if(errSet == null)
		{
			this.jsonFailAbnormal = true;
			mLogSys.error("[%s] Making Jason String Error", "ErrorHistorySeneder");
			setStatus(888001);
			return;
		}
		
		if(ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE 
				&& aeCollector.mHtErrSet_To_Send.size() > 0)
		{
			// A negative result aborts the pass before any HTTP send, and the flag set here keeps
			// doAbnormal from discarding the unsent entries.
			if(aeCollector.saveErrhistoryData(mDBLogic_AI, this.mModuleName)<0){
				mLogModule.error("[WT] Error History - insert Fail");	
				jsonFailAbnormal = true;
				setStatus(888001);
				return;
			}
			mLogModule.info("[WT] Error History - Data insert complete");
		}
		
		//에러메세지 건 수에 따라 개별적으로 전송한다.
		for(int i = 0; i < errSet.size(); i++){
		
			String returnVal_Result_EH	= "";
			String returnVal_DESC_EH		= "";
			
			//NT 계산용
			currentTime = System.currentTimeMillis();
			
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO)
			{			
				Map<String, String> temp_returnJsonMap = null;
				
				//에러메세지를 개별 전송한다.
				paramToSend_ErrHistory = String.format("CLIENTID=%s&JSON_PART=%s", 
														ConfigInfo.AI_CLIENT_ID, errSet.get(i));
				
				// Each entry goes in its own request, with the entry text placed directly after
				// JSON_PART=.
				returnVal_ErrHistory = HttpUtil.httpCall(ConfigInfo.AI_URL_ERRORHISTORY,
						paramToSend_ErrHistory);			
				
				//Return 값들을 Return String을 파싱한다.
				temp_returnJsonMap = stringToJsonMapper(returnVal_ErrHistory, "EH");
				if(temp_returnJsonMap == null)
				{
					// Leaves without clearing, so entries already posted earlier in this pass are
					// posted again next time.
					return;
				}
				
				returnVal_Result_EH = temp_returnJsonMap.get("RESULT");			
				returnVal_DESC_EH = temp_returnJsonMap.get("DESC");				
				
				//Error History return code 체크
				//정상이 아닌경우 기록한다.
				if(!"1000".equals(returnVal_Result_EH))
				{				
					mLogModule.error("[%s]_ErrorHistory Error Occurred, Result Code=[%s], Desc=[%s]",
							"ErrorHistorySeneder ", returnVal_Result_EH, returnVal_DESC_EH);
				}
			}			
			
			mLogModule.info("-----------------------------Error History-------------------------------");
			if(ConfigInfo.IS_AGENT_USE_AGENTINFO)
			{
				mLogModule.info("[RSLT] : %s", returnVal_Result_EH);
				mLogModule.info("[DESC] : %s", returnVal_DESC_EH);
			}
			mLogModule.info("[Client ID] : %s", ConfigInfo.AI_CLIENT_ID);
			mLogModule.info("[ERRMSG ] : %s", errSet.get(i));
			// Elapsed time covers the HTTP call and the reply parsing, or only the logging when
			// the agent-info send is disabled.
			mLogModule.info("[NT     ] : %S", System.currentTimeMillis()-currentTime);
			mLogModule.info("-------------------------------------------------------------------------\n");
			mLogModule.debug("[ErrorHistorySender ] Error History Send, Parameter=[%s]", paramToSend_ErrHistory);
			
		}
		
		//보낸 정보를 클리어한다. (서버 응답을 읽지 못해 중간에 나가면 남겨 두었다가 다시 보낸다)
		aeCollector.clearErrorSet();
		
		Util.sleep(3000);
	}
	
	public void doAbnormal() {
		
		int n_res = 0;
		
		if(ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE)
		{
			mDBLogic_AI.close();
			// A negative result keeps the current status, so the reopen is tried again after a 3
			// second pause.
			n_res = mDBLogic_AI.getSession("webtemplate");
			
			if(n_res<0)
			{
				Util.sleep(3000);
				return;
			}			
		}

		if(this.jsonFailAbnormal)
		{
			//Json return Fail로 비정상인경우 60초 sleep
			jsonFailAbnormal = false;
			Util.sleep(60000);
		}
		else
		{
			// Without a parse failure, pending errors are dropped instead of being retried.
			aeCollector.clearErrorSet();
		}
		
		setStatus(888000);
		return;
	}
	
	public Map<String, String> stringToJsonMapper(String srcString, String moduleName)
	{
		Map<String, String> returnJsonMap = null;
		
		try
		{
			// Any exception, including a reply whose values are not all strings, makes this return
			// null after the flag and status are set.
			returnJsonMap = mJson.readValue(srcString, new TypeReference<Map<String, String>>() { });
		}
		catch(Exception e)
		{			
			mLogSys.error("[%s] Collecting Server Error!! Confirm server connection or check Config File, ReturnVal_%s=[%s]", 
					"ErrorHistorySeneder", moduleName, srcString);
			jsonFailAbnormal = true;
			setStatus(888001);
		}
		
		return returnJsonMap;
	}
	
	
}
