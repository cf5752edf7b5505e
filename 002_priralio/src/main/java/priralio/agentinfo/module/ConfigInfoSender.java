/*
 * Gathers the agent's settings from the static fields of ConfigInfo and reports them once per call
 * to AgentConfigInfoSend. The call first checks that every SMS and every MMS session ID shares one
 * main ID. It then sends the settings as JSON to the collecting server over HTTP, or builds a
 * local success reply when that feature is off. A client ID that passes the checks is written to
 * the config file and to ConfigInfo, and with the web template on it is also stored in the
 * client-ID map table. The session ID lists and main IDs are shared state: checkMainID fills them
 * during a send, and saveConfigInfoData later reads whatever the latest send left in them.
 */
package priralio.agentinfo.module;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import priralio.common.conf.ConfigDefine;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;
import priralio.common.log.AgentLog;
import priralio.common.util.AgentEncrypt;
import priralio.common.util.HttpUtil;
import priralio.common.util.SessionBean;
import priralio.common.util.XmlFileWriter;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

import yoyozo.logx.LogPool;
import yoyozo.util.Time;
import yoyozo.util.Util;

public class ConfigInfoSender {

	/**
	 * Singleton whose getState supplies CLIENT_STATUS, and only when the caller reports the client
	 * as running.
	 */
	ClientStatChecker mCsChecker = ClientStatChecker.getInstance();

	/**
	 * Built with argument 3 in the constructor. Before each send, doAbnormalForDB closes and
	 * reopens its session, and saveClientIDMapData runs its queries through it.
	 */
	public DBLogicMyBatis mDBLogic = null;

	String OS = null;

	/**
	 * Serves both as the logger name and as the namespace prefix of every MyBatis statement ID,
	 * for example "ai.check_wid".
	 */
	String mModuleName = "ai";

	/**
	 * One mapper is used both to serialize the outgoing settings map and to parse the server's
	 * reply into a String map.
	 */
	ObjectMapper mJson;

	protected AgentLog mLogModule = new AgentLog();

	protected AgentLog mLogSys = new AgentLog(LogPool.getSysLogger());

	/**
	 * Set by checkMainID only when all sessions agree. An empty session table returns before the
	 * assignment, so the previous value stays. AgentConfigInfoSend reads these only for logging.
	 */
	String SMS_MainID = "";
	String MMS_MainID = "";

	/**
	 * Cleared at the start of each AgentConfigInfoSend and refilled by checkMainID. getMainID,
	 * makeSessionList and saveConfigInfoData read them afterwards.
	 */
	ArrayList<String> SMS_sessionID_List = new ArrayList<String>();
	ArrayList<String> MMS_sessionID_List = new ArrayList<String>();

    String mClientStat = "0000";

	/**
	 * Produces the 14-digit yyyyMMddHHmmss stamp stored under the update-date key by both DB save
	 * methods.
	 */
	Time t = new Time("yyyyMMddHHmmss");

	public ConfigInfoSender() {
		// The DB helper is created eagerly, so building a sender already sets up the helper's DB
		// access.
		mDBLogic = new DBLogicMyBatis(3);
		mLogModule.setLogger(mModuleName);

		mJson = new ObjectMapper();
	}

	/**
	 * Every boolean setting is sent or stored as "Y" or "N" through this method, so the server and
	 * tables only ever see those two letters.
	 */
	public String boolToString(boolean boolValue) {
		if (boolValue) {
			return "Y";
		} else {
			return "N";
		}
	}

	/**
	 * Returns true when every session's main ID (the ID up to its first "_", or the whole ID if
	 * there is none) is the same. For example, "ABC_1", "ABC_2" and "ABC" all give "ABC", so the
	 * result is true. With "ABC_1" and "XYZ_1", the loop stops at the second ID and returns false.
	 * An empty table returns true and changes nothing.
	 */
	public boolean checkMainID(Hashtable<String, SessionBean> htSessions, String moduleType) {

		String firstMainID = null;
		boolean resultFlag = false;

		// This early return skips both the list filling and the main ID assignment, so a module
		// with no sessions never blocks a send.
		if (htSessions.size() == 0)
			return true;

		ArrayList<String> sessionID_List = new ArrayList<String>();
		Enumeration<String> keys = htSessions.keys();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String sessionID = ((SessionBean) htSessions.get(key)).getId();
			sessionID_List.add(sessionID);

			// Only "sms" and "mms" (in any case) feed the shared lists. Any other type is checked
			// but not recorded.
			if (moduleType.equalsIgnoreCase("sms")) {
				SMS_sessionID_List.add(sessionID);
			} else if (moduleType.equalsIgnoreCase("mms")) {
				MMS_sessionID_List.add(sessionID);
			}
		}

		mLogModule.info("[CI ] Check Main ID");
		mLogModule.debug("[CI ] Check Main ID...SessionList : %s", htSessions.toString());
		// All sessions must share one main ID (the part before "_", if any)
		for (int i = 0; i < sessionID_List.size(); i++) {
			// The first ID seen fixes firstMainID. Each later ID must match it, and the first
			// mismatch breaks out with resultFlag false. Hashtable enumeration order decides which
			// ID comes first.
			if (!sessionID_List.get(i).contains("_"))
			{
				if (firstMainID == null) {
					firstMainID = sessionID_List.get(i);
					resultFlag = true;
				} else {
					if (firstMainID.equals(sessionID_List.get(i))) {
						resultFlag = true;
					} else {
						resultFlag = false;
						break;
					}
				}
			} else
			{
				if (firstMainID == null) {
					// An ID that starts with "_" gives an empty main ID here, and later IDs must
					// then also start with "_" to match.
					firstMainID = sessionID_List.get(i).substring(0, sessionID_List.get(i).indexOf("_"));
					resultFlag = true;
				} else {
					if (firstMainID.equals(sessionID_List.get(i).substring(0, sessionID_List.get(i).indexOf("_")))) {
						resultFlag = true;
					} else {
						resultFlag = false;
						break;
					}
				}
			}
		}

		// The main ID is stored only on success, so a failed check keeps the previous SMS_MainID
		// or MMS_MainID.
		if (resultFlag == true) {
			if (moduleType.equalsIgnoreCase("SMS"))
				SMS_MainID = firstMainID;
			else if (moduleType.equalsIgnoreCase("MMS"))
				MMS_MainID = firstMainID;

		}

		return resultFlag;
	}

	/**
	 * Derives the main ID from the first list element only, using the same rule as checkMainID.
	 * "SID01_2" gives "SID01", and an empty list gives "". It relies on checkMainID having already
	 * confirmed that the other entries agree.
	 */
	public String getMainID(ArrayList<String> sl) {
		String mainID = "";
		if (sl.size() > 0) {
			String tempID = (String) sl.get(0);
			if (sl.size() > 0) {
				if (!tempID.contains("_"))
				{
					mainID = tempID;
				} else
				{
					mainID = tempID.substring(0, tempID.indexOf("_"));
				}
			}
		}

		return mainID;
	}

	/**
	 * Joins the IDs with ";" and no trailing separator. ["a","b","c"] becomes "a;b;c", one element
	 * is returned unchanged, and an empty list gives "".
	 */
	public String makeSessionList(ArrayList<String> sl) {
		String param = "";

		for (int i = 0; i < sl.size(); i++) {
			if (i != sl.size() - 1) {
				param += sl.get(i) + ";";
			} else if (i == sl.size() - 1) {
				param += sl.get(i);
			}
		}

		return param;
	}

	/**
	 * On Windows, returns the address that the local host name resolves to. Elsewhere, it scans
	 * the interfaces, skips loopback ones, and takes the first address whose text contains ".",
	 * which keeps IPv4 dotted forms over colon-separated IPv6 ones. It returns "" if nothing
	 * matches or an exception is caught.
	 */
	public String getClientIP() {
		String ipAddr = "";

		if (Util.isWindows()) {

			try {
				InetAddress ip = InetAddress.getLocalHost();
				ipAddr = ip.getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}

		} else {
			boolean isLoopBack = true;
			try {

				Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				while (en.hasMoreElements()) {

					NetworkInterface ni = en.nextElement();

					if (ni.isLoopback())
						continue;

					Enumeration<InetAddress> inetAddr = ni.getInetAddresses();
					while (inetAddr.hasMoreElements()) {
						InetAddress ia = inetAddr.nextElement();
						if (ia.getHostAddress() != null && -1 != ia.getHostAddress().indexOf(".")) {
							ipAddr = ia.getHostAddress();
							isLoopBack = false;
							break;
						}
					}

					// isLoopBack turns false once an address is found, and this check ends the
					// outer interface loop as well as the inner one.
					if (isLoopBack == false)
						break;
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}

		}

		return ipAddr;
	}



	/**
	 * Turns the map into a JSON object string. On any Jackson or I/O failure it logs the error and
	 * returns null, which AgentConfigInfoSend turns into -1 without sending anything.
	 */
	public String getAgentConfigInfo(HashMap<String, String> mHtSource) {
		String jsonString = "";

		try {
			jsonString = mJson.writeValueAsString(mHtSource);
		} catch (JsonGenerationException e) {
			e.printStackTrace();
			mLogSys.error("[%s] Making Jason String Error", "ConfigInfoSender");
			return null;
		} catch (JsonMappingException e) {
			e.printStackTrace();
			mLogSys.error("[%s] Making Jason String Error", "ConfigInfoSender");
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			mLogSys.error("[%s] Making Jason String Error", "ConfigInfoSender");
			return null;
		}

		return jsonString;
	}

	/**
	 * Does something only when the web template is in use. It closes the DB helper and reopens its
	 * "webtemplate" session. On a negative code it waits 3 seconds before returning that code, so
	 * a caller that retries at once is slowed down. It returns 0 when the template is off.
	 */
	public int doAbnormalForDB() {
		int n_res = 0;

		if (ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
			mDBLogic.close();
			n_res = mDBLogic.getSession("webtemplate");
			if (n_res < 0) {
				Util.sleep(3 * 1000);
				return n_res;
			}
		}
		return n_res;
	}

	/**
	 * Returns 1 once a client ID has been accepted. It returns -1 on a DB session failure, a main
	 * ID mismatch, a JSON or HTTP reply problem, a RESULT other than "1000", or a missing client
	 * ID.
	 */
	public int AgentConfigInfoSend(boolean is_client_running) {
		String returnVal = "";
		String returnVal_ClientID = "";
		String returnVal_Result = "";
		String returnVal_DESC = "";

		String paramToSend = "";

		if (doAbnormalForDB() < 0) {
			mLogModule.error("[ConfigInfoSender] Get DB session failed");
			return -1;
		}

		// The lists must be emptied here because checkMainID only appends; otherwise IDs from
		// earlier sends would pile up.
		SMS_sessionID_List.clear();
		MMS_sessionID_List.clear();
		// With short-circuit &&, the MMS table is not checked here when SMS fails. The else-if
		// branches below run the checks again to report which module failed.
		if (checkMainID(ConfigInfo.SMS_htSESSION_LIST, "sms")
				&& checkMainID(ConfigInfo.MMS_htSESSION_LIST, "mms"))


		{
			mLogModule.info("[CI ] Valid Main ID");
			HttpUtil httpUtil = new HttpUtil();

			HashMap<String, String> mHt = new HashMap<String, String>();
			String jsonString = "";

			mHt.put("APP_INFO", ConfigInfo.APP_INFO);
			mHt.put("HOME_DIR", ConfigInfo.HOME_DIR);
			mHt.put("SERVICE_NAME", ConfigInfo.SERVICE_NAME);

			mHt.put("JAVA_HOME", ConfigInfo.JAVA_HOME);
			mHt.put("JAVA_VERSION", ConfigInfo.JAVA_VERSION);
			mHt.put("JAVA_MODEL", ConfigInfo.JAVA_MODEL);

			mHt.put("DUP_CHECK_SECOND", Integer.toString(ConfigInfo.DUP_CHECK_SECOND));
			// Only the time window stored under key "0" is reported to the server, while
			// makeSendTimes covers every key.
			mHt.put("SEND_START_TIME", ConfigInfo.SEND_START_TIME.get("0"));

			mHt.put("SEND_END_TIME", ConfigInfo.SEND_END_TIME.get("0"));

			String db_url = ConfigInfo.DB_URL;
			// The request body below separates its fields with "&", so an "&" left in the JDBC URL
			// would break the JSON_PART value apart. Each one is sent as "@" instead.
			mHt.put("DB_URL", db_url.replaceAll("&", "@"));

			mHt.put("DB_USER", ConfigInfo.DB_USER);

			mHt.put("IS_AGENT_USE_SMS", boolToString(ConfigInfo.IS_AGENT_USE_SMS));
			mHt.put("IS_AGENT_USE_SMSMO", boolToString(ConfigInfo.IS_AGENT_USE_SMSMO));

			// Only the first configured table of each kind is reported.
			mHt.put("SMS_TABLE_SEND", ConfigInfo.SMS_TABLE_SEND.get(0));
			mHt.put("SMS_TABLE_LOG", ConfigInfo.SMS_TABLE_LOG.get(0));
			mHt.put("SMS_TABLE_MO", ConfigInfo.SMSMO_TABLE_RECV.get(0));


			mHt.put("SMS_LOG_INTERVAL", ConfigInfo.SMS_LOG_INTERVAL.get(0));
			mHt.put("SMS_DUP_KEY_COUNT", Integer.toString(ConfigInfo.SMS_DUP_KEY_COUNT));

			mHt.put("IS_AGENT_USE_MMS", boolToString(ConfigInfo.IS_AGENT_USE_MMS));
			mHt.put("IS_AGENT_USE_MMSMO", boolToString(ConfigInfo.IS_AGENT_USE_MMSMO));

			mHt.put("MMS_TABLE_SEND", ConfigInfo.MMS_TABLE_SEND.get(0));
			mHt.put("MMS_TABLE_LOG", ConfigInfo.MMS_TABLE_LOG.get(0));
			mHt.put("MMS_TABLE_MO", ConfigInfo.MMSMO_TABLE_RECV.get(0));
			mHt.put("MMS_LOG_INTERVAL", ConfigInfo.MMS_LOG_INTERVAL.get(0));
			mHt.put("MMS_DUP_KEY_COUNT", Integer.toString(ConfigInfo.MMS_DUP_KEY_COUNT));

			mHt.put("SMS_SESSION_LIST", makeSessionList(SMS_sessionID_List));
			mHt.put("MMS_SESSION_LIST", makeSessionList(MMS_sessionID_List));

			mHt.put("IS_AGENT_USE_MMS", boolToString(ConfigInfo.IS_AGENT_USE_MMS));
			mHt.put("SMS_MAIN_ID", getMainID(SMS_sessionID_List));
			mHt.put("MMS_MAIN_ID", getMainID(MMS_sessionID_List));


			mHt.put("CLIENT_IP", getClientIP());

			// A stopped client is always reported as "0000", whatever state the checker holds.
			if (is_client_running) {
				mHt.put("CLIENT_STATUS", mCsChecker.getState());
			} else {
				mHt.put("CLIENT_STATUS", "0000");
			}



			Map<String, String> returnJsonMap = null;

			// When agent info is on, the JSON is posted and the reply must parse into a flat
			// String map with CLIENTID, RESULT and DESC. When it is off, a success reply is made
			// up locally, with client ID "NO_USE_APP_" plus WT_WID (for example WID "W01" gives
			// "NO_USE_APP_W01").
			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				jsonString = getAgentConfigInfo(mHt);
				if (jsonString == null) {
					return -1;
				}

				// The JSON text goes into the JSON_PART field exactly as serialized, next to the
				// current client ID.
				paramToSend = String.format("CLIENTID=%s&JSON_PART=%s", ConfigInfo.AI_CLIENT_ID, jsonString);
				returnVal = httpUtil.httpCall(ConfigInfo.AI_URL_CONFIGINFO, paramToSend);
				try {
					returnJsonMap = mJson.readValue(returnVal, new TypeReference<Map<String, String>>() {
					});
				} catch (JsonParseException e) {
					mLogSys.error("[%s] Collecting Server Error!! Confirm server connection or check Config File, Return Val=[%s]", "ConfigInfoSender", returnVal);
					return -1;
				} catch (JsonMappingException e) {
					mLogSys.error("[%s] Collecting Server Error!! Confirm server connection or check Config File, Return Val=[%s]", "ConfigInfoSender", returnVal);
					return -1;
				} catch (IOException e) {
					mLogSys.error("[%s] Collecting Server Error!! Confirm server connection or check Config File, Return Val=[%s]", "ConfigInfoSender", returnVal);
					return -1;
				}

				// Jackson maps a literal JSON null reply to a null map, so that case is rejected
				// here.
				if (returnJsonMap == null) {
					return -1;
				}

				returnVal_ClientID = returnJsonMap.get("CLIENTID");
				returnVal_Result = returnJsonMap.get("RESULT");
				returnVal_DESC = returnJsonMap.get("DESC");

			} else {
				returnVal_ClientID = new StringBuilder("NO_USE_APP_").append(ConfigInfo.WT_WID).toString();
				returnVal_Result = "1000";
				returnVal_DESC = "SUCCESS";

			}

			mLogModule.info("-----------------------------Config Info---------------------------------");
			mLogModule.info("[RSLT] : %s", returnVal_Result);
			mLogModule.info("[DESC] : %s", returnVal_DESC);
			mLogModule.info("[HOMEDIR] : %s", ConfigInfo.HOME_DIR);
			mLogModule.info("[Client IP] : %s", getClientIP());
			mLogModule.info("[Client ID] : %s", ConfigInfo.AI_CLIENT_ID);
			mLogModule.info("[SMS_MainID] : %s", SMS_MainID);
			mLogModule.info("[MMS_MainID] : %S", MMS_MainID);
			mLogModule.info("[R_Client ID] : %S", returnVal_ClientID);
			mLogModule.info("-------------------------------------------------------------------------\n");

			if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
				mLogModule.debug("[CI ] ConfigInfo Send, Parameter=[%s]", paramToSend);
			}

			// Only the exact result code "1000" counts as success, and a reply with no RESULT also
			// fails. After that, a null client ID is the one remaining failure.
			if (!"1000".equals(returnVal_Result)) {
				mLogSys.error("[%s] Error Occurred, Result Code=[%s], Desc=[%s]", "ConfigInfoSender", returnVal_Result, returnVal_DESC);
				return -1;
			} else if (returnVal_ClientID == null) {
				mLogSys.error("[ConfigInfoSender] ClientID Error, Returned Client ID = %s", returnVal_ClientID);
				if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
					mLogModule.debug("[CI ] ClientID Error, ReturnValue to Map = [%s]\n\nCLIENTID = [%s], Result = [%s],"
						+ " DESC = [%s]\n\n", returnJsonMap, returnVal_ClientID, returnVal_Result, returnVal_DESC);
				}
				return -1;
			}

			// The file attribute "clientID" is written before the in-memory ID. If setAttribute
			// throws, ConfigInfo keeps the old ID, the exception is only printed, and the method
			// still returns 1.
			if (returnVal_ClientID != null) {
				try {
					XmlFileWriter.setAttribute(ConfigInfo.configFile, "clientID", returnVal_ClientID);
					ConfigInfo.AI_CLIENT_ID = returnVal_ClientID;
					if (ConfigInfo.IS_AGENT_USE_AGENTINFO) {
						mLogModule.debug("[CI ] Client ID Updated ,ReturnValue to Map = [%s]\n\nCLIENTID = [%s], " +
							"Result = [%s], DESC = [{}]\n\nPARAMETER = [%s]", returnJsonMap, returnVal_ClientID, returnVal_Result,
							returnVal_DESC, paramToSend);
					}
					if (ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
						// saveClientIDMapData adds the client ID, WID, TNAME and update date to
						// the map it receives, so it is handed a clone and mHt stays as it was.
						saveClientIDMapData((HashMap<String, String>) mHt.clone());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mLogModule.debug("[ConfigInfoSender] Clientinfo send complete.");
			}
			return 1;

		} else if (!checkMainID(ConfigInfo.SMS_htSESSION_LIST, "sms")
				&& checkMainID(ConfigInfo.MMS_htSESSION_LIST, "mms")) {
			mLogSys.error("[ConfigInfoSender] SMS MainID Error, SMS Session List = %s", ConfigInfo.SMS_htSESSION_LIST.toString());
			return -1;
		} else if (!checkMainID(ConfigInfo.MMS_htSESSION_LIST, "mms")
				&& checkMainID(ConfigInfo.SMS_htSESSION_LIST, "sms")) {
			mLogSys.error("[ConfigInfoSender] MMS MainID Error, MMS Session List = %s", ConfigInfo.MMS_htSESSION_LIST.toString());
			return -1;
		} else {
			mLogSys.error("[ConfigInfoSender] MainID Error(SMS & MMS)", returnVal_ClientID, returnVal_Result);
			return -1;
		}
	}

	/**
	 * Upserts the client-ID map row. "ai.check_wid" is selected against the table named in TNAME;
	 * an empty result inserts a row, and any other result, including null, updates one. DB errors
	 * are only logged. The return value is the DB helper's elapsed time, not a row count.
	 */
	public synchronized long saveClientIDMapData(HashMap<String, String> mHt) {
		int n_res = 0;
		long DBT = 0;
		String query_id = null;


		query_id = new StringBuilder(mModuleName).append(".check_wid").toString();

		// Reads AI_CLIENT_ID after AgentConfigInfoSend has stored the newly returned ID, so the
		// row carries the current ID.
		mHt.put(ConfigDefine.WT_CLIENTID, ConfigInfo.AI_CLIENT_ID);
		mHt.put(ConfigDefine.WT_WID, ConfigInfo.WT_WID);

		mHt.put("TNAME", mDBLogic.clientIDMapTableName);

		mHt.put(ConfigDefine.WT_UPDATE_DATE, t.toFormat());
		List<HashMap<String, String>> list = mDBLogic.select(query_id, mHt);

		// A null select result also falls through to the update branch.
		if ((list != null) && (list.size() == 0)) {

			query_id = new StringBuilder(mModuleName).append(".insert_clientidmap_data").toString();

			n_res = mDBLogic.insert(query_id, mHt);

			if (n_res < 0) {
				mLogModule.info("[WT] Config Info - insert error");
			} else {
				mLogModule.info("[WT] Config Info - There are no matching cilentid, insert data");
			}

		} else {
			query_id = new StringBuilder(mModuleName).append(".update_clientidmap_data").toString();

			n_res = mDBLogic.update(query_id, mHt);

			if (n_res < 0) {
				mLogModule.info("[WT] Config Info - update error");
			} else {
				mLogModule.info("[WT] Config Info - Data update complete");
			}
		}

		DBT = mDBLogic.getElapseTime();
		return DBT;

	}

  /**
   * Builds "key/start/end" for each send-time key, joined by commas. Keys "0" and "1" with windows
   * 0900–1800 and 2000–2200 give "0/0900/1800,1/2000/2200", in Hashtable enumeration order. No
   * keys give "". A key missing from SEND_END_TIME adds the text "null".
   */
  public String makeSendTimes()
  {
    String strSendtime = "";
    
    Enumeration<String> keys = ConfigInfo.SEND_START_TIME.keys();
    
    while (keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      strSendtime = strSendtime + key
          + "/" + ConfigInfo.SEND_START_TIME.get(key)
          + "/" + ConfigInfo.SEND_END_TIME.get(key);
      if (keys.hasMoreElements())
        strSendtime = strSendtime + ",";
    }
    
    return strSendtime;
  }
  
  
  /**
   * Builds and upserts the full settings row for one service type. "SMS" and "MMS" match
   * case-sensitively, unlike in checkMainID, and any other type gets only the shared fields. Main
   * ID and session list come from the lists filled by the latest AgentConfigInfoSend. It returns 0
   * whatever the insert or update does.
   */
  public int saveConfigInfoData(DBLogicMyBatis mDBLogic, String module_name, String module_type)
  {

    AgentEncrypt agent_encrypt = new AgentEncrypt();
    DBLogicMyBatis db_logic = null;
    db_logic = mDBLogic;

    HashMap<String, String> mHt = new HashMap<String, String>();
    
    mHt.put(ConfigDefine.WT_CLIENTID, ConfigInfo.AI_CLIENT_ID);
    mHt.put(ConfigDefine.WT_WID, ConfigInfo.WT_WID);
    
    mHt.put(ConfigDefine.WT_UPDATE_DATE, t.toFormat());

    // First per-type block: the service flags, the main ID and session list, and the first send,
    // log and MO tables with their interval and dup-key count.
    if (module_type.equals("SMS"))
    {
      mHt.put(ConfigDefine.WT_SERVICE_TYPE, "SMS");
      mHt.put(ConfigDefine.WT_IS_AGENT_USE_MT, boolToString(ConfigInfo.IS_AGENT_USE_SMS));  
      mHt.put(ConfigDefine.WT_IS_AGENT_USE_MO, boolToString(ConfigInfo.IS_AGENT_USE_SMSMO));   
      mHt.put(ConfigDefine.WT_MAIN_ID,  getMainID(SMS_sessionID_List));
      mHt.put(ConfigDefine.WT_SESSION_LIST, makeSessionList(SMS_sessionID_List));
      
      mHt.put(ConfigDefine.WT_SERVICE_TABLE_SEND, ConfigInfo.SMS_TABLE_SEND.get(0));
      mHt.put(ConfigDefine.WT_SERVICE_TABLE_LOG, ConfigInfo.SMS_TABLE_LOG.get(0));    
      mHt.put(ConfigDefine.WT_SERVICE_TABLE_MO, ConfigInfo.SMSMO_TABLE_RECV.get(0));    
      mHt.put(ConfigDefine.WT_LOG_TABLE_INTERVAL, ConfigInfo.SMS_LOG_INTERVAL.get(0));
      mHt.put(ConfigDefine.WT_DUP_KEY_COUNT, "" + ConfigInfo.SMS_DUP_KEY_COUNT);
    }
    else if (module_type.equals("MMS"))
    {
      mHt.put(ConfigDefine.WT_SERVICE_TYPE, "MMS");
      mHt.put(ConfigDefine.WT_IS_AGENT_USE_MT, boolToString(ConfigInfo.IS_AGENT_USE_MMS));    
      mHt.put(ConfigDefine.WT_IS_AGENT_USE_MO, boolToString(ConfigInfo.IS_AGENT_USE_MMSMO));  
      mHt.put(ConfigDefine.WT_MAIN_ID, getMainID(MMS_sessionID_List));
      mHt.put(ConfigDefine.WT_SESSION_LIST, makeSessionList(MMS_sessionID_List));
      
      mHt.put(ConfigDefine.WT_SERVICE_TABLE_SEND, ConfigInfo.MMS_TABLE_SEND.get(0));
      mHt.put(ConfigDefine.WT_SERVICE_TABLE_LOG, ConfigInfo.MMS_TABLE_LOG.get(0));
      mHt.put(ConfigDefine.WT_SERVICE_TABLE_MO, ConfigInfo.MMSMO_TABLE_RECV.get(0)); 
      mHt.put(ConfigDefine.WT_LOG_TABLE_INTERVAL, ConfigInfo.MMS_LOG_INTERVAL.get(0));
      mHt.put(ConfigDefine.WT_DUP_KEY_COUNT, "" + ConfigInfo.MMS_DUP_KEY_COUNT);
    }
    
    mHt.put(ConfigDefine.WT_APP_INFO, ConfigInfo.APP_INFO);
    mHt.put(ConfigDefine.WT_SERVICE_NAME, ConfigInfo.SERVICE_NAME);
    
    mHt.put(ConfigDefine.WT_JAVA_HOME, ConfigInfo.JAVA_HOME);
    mHt.put(ConfigDefine.WT_JAVA_VERSION, ConfigInfo.JAVA_VERSION);
    mHt.put(ConfigDefine.WT_JAVA_MODEL, ConfigInfo.JAVA_MODEL);
    
    mHt.put(ConfigDefine.WT_DB_DRIVER, ConfigInfo.DB_DRIVER);
    mHt.put(ConfigDefine.WT_DB_URL, ConfigInfo.DB_URL);
    mHt.put(ConfigDefine.WT_DB_ID, ConfigInfo.DB_USER);
    String db_pass = "";
    // With encryption on, the stored password is the encrypted form. If encryption throws, db_pass
    // is left empty and the row is still written with it.
    if (ConfigInfo.IS_AGENT_USE_ENCRYPTION)
    {
      try {
        db_pass = agent_encrypt.encrypt(ConfigInfo.DB_PASS);
      } catch (GeneralSecurityException e) {
        System.out.println("can't encode password. E=[" + e.getMessage() + "]");   
      }
    }
    else
      db_pass = ConfigInfo.DB_PASS;
    mHt.put(ConfigDefine.WT_DB_PW, db_pass);  
    
    mHt.put(ConfigDefine.WT_DUP_CHECK_SECOND, "" + ConfigInfo.DUP_CHECK_SECOND);
    mHt.put(ConfigDefine.WT_IS_AGENT_USE_AGENTINFO, boolToString(ConfigInfo.IS_AGENT_USE_AGENTINFO));
    mHt.put(ConfigDefine.WT_AI_URL, ConfigInfo.AI_URL);


    mHt.put(ConfigDefine.WT_AI_FREQ_SSFC, "" + ConfigInfo.AI_SEND_FREQ_SSFC);
    mHt.put(ConfigDefine.WT_AI_FREQ_SPEED, "" + ConfigInfo.AI_SEND_FREQ_SPD);
    mHt.put(ConfigDefine.WT_AI_FREQ_SUCC, "" + ConfigInfo.AI_SEND_FREQ_SR);
    
    // "1" means collecting from the DB; any other setting is stored as "2".
    mHt.put(ConfigDefine.WT_AI_COLLECT_TYPE, ConfigInfo.IS_COLLECT_FROM_DB ? "1" :"2");
    mHt.put(ConfigDefine.WT_DB_AUTOCREATION, boolToString(ConfigInfo.IS_TABLE_AUTO_CREATION));
    mHt.put(ConfigDefine.WT_LOG_LEVEL, ConfigInfo.LOG_SET_LEVEL);  
    mHt.put(ConfigDefine.WT_LOG_PATH, ConfigInfo.LOG_SET_PATH);
    mHt.put(ConfigDefine.WT_RULE_CHECK, "" + ConfigInfo.RULECHECKLEVEL);      
    mHt.put(ConfigDefine.WT_PREPAYMENT, boolToString(ConfigInfo.IS_AGENT_USE_JS));
    mHt.put(ConfigDefine.WT_CHARACTER_SET, "" + ConfigInfo.AGENT_CHARACTER_SET);
    mHt.put(ConfigDefine.WT_HIDE_PHONE_NUMBER, boolToString(ConfigInfo.IS_LOG_HIDE_PHONENUMBER));
    mHt.put(ConfigDefine.WT_PWD_ENCRYPTION, boolToString(ConfigInfo.IS_AGENT_USE_ENCRYPTION));
    mHt.put(ConfigDefine.WT_SUBMIT_TIMEOUT, "" + ConfigInfo.SUBMIT_TIMEOUT_HOUR);

    // Unlike AgentConfigInfoSend, which reports only window "0", this stores every configured send
    // window.
    mHt.put(ConfigDefine.WT_SEND_TIMES, makeSendTimes());

    
    // Second per-type block: spam and PCB filter settings plus timeouts for both types. MMS also
    // adds text-file, image-download and MO file settings.
    if (module_type.equals("SMS"))
    {
      mHt.put(ConfigDefine.WT_DB_TABLE_SPAM, ConfigInfo.SMS_TABLE_SPAM.get(0));  
      mHt.put(ConfigDefine.WT_SPAM_FILTER, boolToString(ConfigInfo.IS_SMS_SPAM_FILTER));      
      mHt.put(ConfigDefine.WT_SPAM_RELOAD_TIME, "" + ConfigInfo.SMS_SPAM_RELOAD_TIME);
      
      mHt.put(ConfigDefine.WT_DB_TABLE_PCB, ConfigInfo.SMS_TABLE_PCB.get(0));  
      mHt.put(ConfigDefine.WT_PCB_FILTER, boolToString(ConfigInfo.IS_SMS_PCB_FILTER));
      mHt.put(ConfigDefine.WT_PCB_RELOAD_TIME, "" + ConfigInfo.SMS_PCB_RELOAD_TIME);
      
      mHt.put(ConfigDefine.WT_ENCRYPT_PROTOCOL, "" + ConfigInfo.SMS_SECURE_AUTH);      
      mHt.put(ConfigDefine.WT_SOCKET_TIMEOUT, "" + ConfigInfo.SMS_SOCKET_TIMEOUT);      
      mHt.put(ConfigDefine.WT_EXPIRE_TIME, "" + ConfigInfo.SMS_TIMEOUT_HOUR);
    }
    else if (module_type.equals("MMS"))
    {
      mHt.put(ConfigDefine.WT_DB_TABLE_SPAM, ConfigInfo.MMS_TABLE_SPAM.get(0));
      mHt.put(ConfigDefine.WT_SPAM_FILTER, boolToString(ConfigInfo.IS_MMS_SPAM_FILTER));
      mHt.put(ConfigDefine.WT_SPAM_RELOAD_TIME, "" + ConfigInfo.MMS_SPAM_RELOAD_TIME);
      
      mHt.put(ConfigDefine.WT_DB_TABLE_PCB, ConfigInfo.MMS_TABLE_PCB.get(0));
      mHt.put(ConfigDefine.WT_PCB_FILTER, boolToString(ConfigInfo.IS_MMS_PCB_FILTER));
      mHt.put(ConfigDefine.WT_PCB_RELOAD_TIME, "" + ConfigInfo.MMS_PCB_RELOAD_TIME);
      
      mHt.put(ConfigDefine.WT_ENCRYPT_PROTOCOL, "" + ConfigInfo.MMS_SECURE_AUTH);
      mHt.put(ConfigDefine.WT_SOCKET_TIMEOUT, "" + ConfigInfo.MMS_SOCKET_TIMEOUT);      
      mHt.put(ConfigDefine.WT_EXPIRE_TIME, "" + ConfigInfo.MMS_TIMEOUT_HOUR);
      
      mHt.put(ConfigDefine.WT_TEXT_FILE, boolToString(ConfigInfo.IS_MMS_USE_TEXTFILE));
      mHt.put(ConfigDefine.WT_TEXT_FILE_CACHE_CNT, "" + ConfigInfo.MMS_TEXTFILE_CACHECOUNT);
      
      mHt.put(ConfigDefine.WT_FILE_PATH, ConfigInfo.MMS_FILE_PATH);
      mHt.put(ConfigDefine.WT_FILE_PATH_TEXT, ConfigInfo.MMS_TEXTFILE_PATH);
      
      mHt.put(ConfigDefine.WT_IMG_TIMEOUT, "" + ConfigInfo.MMS_IMGDOWNLOAD_TIMEOUT);
      mHt.put(ConfigDefine.WT_IMG_EXPIRE, "" + ConfigInfo.MMS_IMGDOWNLOAD_EXPIRE);
      mHt.put(ConfigDefine.WT_IMG_CACHE_CNT, "" + ConfigInfo.MMS_IMGDOWNLOAD_CACHECOUNT);
      
      mHt.put(ConfigDefine.WT_FILE_PATH_MO, ConfigInfo.MMSMO_FILE_PATH);
      mHt.put(ConfigDefine.WT_FILE_ENCRYPTION_MO, boolToString(ConfigInfo.IS_MMSMO_FILE_ENCRYPTION));
      mHt.put(ConfigDefine.WT_SECURITY_CONFIG_MO, ConfigInfo.MMSMO_SECURITY_CONFIG);
      mHt.put(ConfigDefine.WT_FILE_HEADER_MO, boolToString(ConfigInfo.IS_MMSMO_FILE_HEADER));
    }
    
    mHt.put(ConfigDefine.WT_IS_AGENT_USE_WATCHDOG, boolToString(ConfigInfo.IS_AGENT_USE_WATCHDOG));
    mHt.put(ConfigDefine.WT_WATCHDOG_TABLE, ConfigInfo.WATCHDOG_TABLE_NAME);
    mHt.put(ConfigDefine.WT_WATCHDOG_FLAG, ConfigInfo.WATCHDOG_FLAG);    
    mHt.put(ConfigDefine.WT_WATCHDOG_INTERVAL, "" + ConfigInfo.WATCHDOG_INTERVAL);
    mHt.put(ConfigDefine.WT_DB_VALIDATION_QUERY, ConfigInfo.DB_VALIDATION_QUERY);
    mHt.put(ConfigDefine.WT_DB_MAX_ACTIVE, "" + ConfigInfo.DB_MAX_ACTIVE);    
    mHt.put(ConfigDefine.WT_DB_MAX_IDLE, "" + ConfigInfo.DB_MAX_IDLE);
    mHt.put(ConfigDefine.WT_DB_MYSQL_AUTOINCREMENT, boolToString(ConfigInfo.IS_MYSQL_AUTOINCREMENT_RESET));
    mHt.put(ConfigDefine.WT_DB_SCHEMA_TYPE, ConfigInfo.SCHEMA_TYPE);
    mHt.put(ConfigDefine.WT_DB_COLLECT_INTERVAL, "" + ConfigInfo.DATA_COLLECT_INTERVAL);
    mHt.put(ConfigDefine.WT_PWD_ENCRYPT_HOSTNAME, boolToString(ConfigInfo.IS_ENCRYPTION_USE_HOSTNAME));
    mHt.put(ConfigDefine.WT_IS_AGENT_USE_ROUTE_TABLE, boolToString(ConfigInfo.IS_AGENT_USE_ROUTETABLE));
    mHt.put(ConfigDefine.WT_BIND_ENCRYPTION, "" + ConfigInfo.BIND_ENCRYPTION_TYPE);
    mHt.put(ConfigDefine.WT_LOG_REDIRECTION, ConfigInfo.LOG_SET_REDIRECTION);
    mHt.put(ConfigDefine.WT_AUTO_SHUTDOWN, boolToString(ConfigInfo.IS_AGENT_USE_AUTO_SHUTDOWN));
    mHt.put(ConfigDefine.WT_AUTO_SNUTDOWN_TIME, "" + ConfigInfo.AUTO_SHUTDOWN_TIME);

    String query_id = new StringBuilder(mModuleName).append(".check_wid").toString();
    // Inside this method mDBLogic is the parameter, which shadows the field, and db_logic points
    // to that same object, so TNAME and the queries use the caller's helper.
    mHt.put("TNAME", mDBLogic.masterTableName);
    
    List<HashMap<String, String>> list = db_logic.select(query_id, mHt);
    // Same upsert rule as saveClientIDMapData: an empty select result inserts, and anything else,
    // including null, updates.
    if ((list != null) && (list.size() == 0)) 
    {
      query_id = new StringBuilder(mModuleName).append(".insert_configinfo_data").toString();
      db_logic.insert(query_id, mHt);
      mLogModule.info("CI There are no matching wid, insert data");
    }
    else
    {
      query_id = new StringBuilder(mModuleName).append(".update_configinfo_data").toString();
      db_logic.update(query_id, mHt);
      mLogModule.info("CI Data update complete");
    }

    return 0;
  }
  
  /**
   * Prints the current wall-clock milliseconds and then the JVM's nanosecond counter.
   */
  public static void main(String[] args)
  {
    System.out.println(System.currentTimeMillis());
    System.out.println(System.nanoTime());
  }
    

}
