/*
 * Builds the agent's XML configuration from the static ConfigInfo values and writes it to
 * conf/config.xml under the home directory. A constructor first gathers the current settings and
 * session tables, turns the sms and mms sessions into elements, and then calls setConfig.
 * setConfig rebuilds the webtemplate, agentinfo, sms, mms, database, common and optional watchdog
 * sections into instance fields. makeFile later clones those fields under a new config root, moves
 * any existing file aside and writes the new one. Many optional settings are written only when
 * they differ from a built-in default, through addContentNotEqual.
 */
package priralio.common.conf;

import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Hashtable;

import priralio.common.module.SessionManager;
import priralio.common.resource.ResourceManager;
import priralio.common.util.AgentEncrypt;
import priralio.common.util.ModuleDef;
import priralio.common.util.SessionBean;
import priralio.common.util.XmlFileWriter;

import org.jdom.Comment;
import org.jdom.Element;

import yoyozo.config.xml.Config;
import yoyozo.util.Filex;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class ConfigMaker {
	/* default config file */
	static final String FILE_NAME_CONFIG = "config.xml";
	
	/**
	 * One element per config section. Each stays null until setConfig runs, and makeFile refuses
	 * to write while sms, mms, dataBase or common is null.
	 */
	Element common = null;
	Element dataBase = null;
	Element watchdog = null;

	Element sms = null;
	Element mms = null;
	Element agentinfo = null;
	Element webtemplate = null;
	
	/**
	 * Sessions elements built from the loaded session tables before setConfig runs. setConfig
	 * attaches the sms and mms ones directly, and makeFile wraps piSession in a service element
	 * named pi.
	 */
	Element smsSession = null;
	Element mmsSession = null;
	Element piSession = null;

	/**
	 * Set only by the no-argument constructor; the other constructor leaves it empty, so
	 * viewConfigFile prints this empty path after that one.
	 */
	String configFile = "";
	AgentEncrypt agentEncrypt = new AgentEncrypt();
	
	Hashtable<String, String> htComment = new Hashtable<String, String>();

	Hashtable<String, SessionBean> htSession = new Hashtable<String, SessionBean>();
	
	/**
	 * Loads the current settings before building. When config.xml exists, all three load steps
	 * must succeed; on the first failure the constructor returns before setConfig, every section
	 * stays null and makeFile returns -1. When the file is absent, ConfigInfo's current values are
	 * used as they stand.
	 */
	public ConfigMaker(){
		// for configuration load
		configFile = ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_CONFIG;
		if(Filex.isFile(configFile)) {
			if(ConfigInfo.initialize(configFile, "configManager") < 0) {
				return;
			}
			if(Config.addConfig(configFile) < 0) {
				return;
			}
			if(!ConfigInfo.reload()) {
				return;
			}
		}
		// Sessions must be loaded before setConfig, because setConfig attaches smsSession and
		// mmsSession while it builds the sms and mms elements.
		Hashtable<String, SessionBean> ht_sms = loadSession(0);
		smsSession = XmlFileWriter.createSessionsElement(ht_sms);
		Hashtable<String, SessionBean> ht_mms = loadSession(1);
		mmsSession = XmlFileWriter.createSessionsElement(ht_mms);
		// Type 2 is loaded only when IS_AGENT_USE_PI is set. Otherwise piSession stays null and
		// makeFile adds no pi service.
		if(ConfigInfo.IS_AGENT_USE_PI) piSession = XmlFileWriter.createSessionsElement(loadSession(2));
		
		setConfig();
	}

	/**
	 * Builds from session tables supplied by the caller and skips all file loading and session
	 * polling, so ConfigInfo must already hold the values to write. piSession stays null on this
	 * path.
	 */
	public ConfigMaker(Hashtable<String, SessionBean> ht_sms, Hashtable<String, SessionBean> ht_mms) {
		smsSession = XmlFileWriter.createSessionsElement(ht_sms);
		mmsSession = XmlFileWriter.createSessionsElement(ht_mms);
		
		setConfig();
	}
	
	/**
	 * Returns one module type's sessions keyed by name. When config.xml or session.xml exists, it
	 * runs a SessionManager and reads its result from ResourceManager. Otherwise it copies the
	 * sessions from ConfigInfo's lists.
	 */
	private Hashtable<String, SessionBean> loadSession(int module_type) {
		Hashtable<String, SessionBean> ht_session = new Hashtable<String, SessionBean>();
		
		String module_name = ModuleDef.convertTypeToName(module_type);

		// for configuration load
		if(Filex.isFile(ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_CONFIG)
			|| Filex.isFile(ConfigInfo.HOME_DIR + "/conf/session.xml")) {
			SessionManager sessionManger = new SessionManager(module_type);
			sessionManger.setWaitTime(1000);
			// The manager runs on its own thread, so the loop below waits for ResourceManager to
			// fill rather than for a return value.
			new Thread(sessionManger).start();
			
			// poll until the session manager reports its end status
			while(sessionManger.getStatus() != 888003) {
				// Each pass fetches the table again. The loop ends on the first non-empty result,
				// or when the status becomes 888003; in that second case the last, empty, table is
				// returned.
				ht_session = ResourceManager.getSession(module_name);
				if(ht_session.size() != 0) {
					// sessions loaded; update the session manager status
					sessionManger.setStatus(888002);
					break;
				} else {
					System.out.println(module_name + " session loading information.");
					// Polls are spaced one second apart, the same as the manager's wait time. No
					// overall limit is applied here, so loading waits for as long as neither exit
					// condition holds.
					Util.sleep(1000);
					continue;
				}
			}
		} else {
			// Only the names sms and mms are copied here; any other module name returns an empty
			// table on this path.
			if("sms".equals(module_name)) {
				for(int i = 0; i < ConfigInfo.SMS_SESSION_LIST.size(); i++) {
					SessionBean session = ConfigInfo.SMS_SESSION_LIST.get(i);
					// The key is the upper-cased module name, a dash and the session id; for
					// example, id 1 under sms gives SMS-1. A repeated id replaces the earlier
					// entry.
					ht_session.put(module_name.toUpperCase()+"-"+session.getId(), session);
				}
			} else if("mms".equals(module_name)) {
				for(int i = 0; i < ConfigInfo.MMS_SESSION_LIST.size(); i++) {
					SessionBean session = ConfigInfo.MMS_SESSION_LIST.get(i);
					ht_session.put(module_name.toUpperCase()+"-"+session.getId(), session);
				}
			} 
			System.out.println(module_name + " session loading information.");
		}
		return ht_session;
	}

	/* create elements */
	private Element createElement(String name, String text) {
		// Null or empty text leaves the element without text, which is how container elements such
		// as tables, frequency or phones are created.
		Element element = new Element(name);
		if(text!=null && text.length()>0) {
			element.setText(text);
		}
		return element;
	}
	
	/* print config */
	public int viewConfigFile() {
		return XmlFileWriter.printXML(configFile);
	}

	/* make config */
	public int makeFile() {
		// The four required sections must exist. They are null when setConfig has not run, for
		// example after a load failure in the constructor.
		if(sms            == null) {return -1;}
		if(mms            == null) {return -1;}
		if(dataBase       == null) {return -1;}
		if(common         == null) {return -1;}

		Element config = new Element("config");
		// Sections are cloned so that the stored elements keep no parent and can be used again.
		// The output order is database, sms, mms, common, then the optional webtemplate, agentinfo
		// and watchdog.
		if(dataBase!=null) config.addContent((Element)dataBase.clone());
		if(sms!=null) config.addContent((Element)sms.clone());
		if(mms!=null) config.addContent((Element)mms.clone());
		if(common!=null) config.addContent((Element)common.clone());
		if(webtemplate!=null) config.addContent((Element)webtemplate.clone());
		if(agentinfo!=null) config.addContent((Element)agentinfo.clone());
		if(watchdog!=null) config.addContent((Element)watchdog.clone());
		// piSession is added without cloning, inside a new service element whose name attribute is
		// pi.
		if(piSession!=null) config.addContent(new Element("service").setAttribute("name", "pi").addContent(piSession));

		//Backup Previous Config File
		if(Filex.isFile(ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_CONFIG)){
			// The old file is renamed to config.xml plus a dot and the Timex.toFormat14() text. A
			// failed move is only printed, and the new file is still written to the same path.
			if(!Filex.moveFile(ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_CONFIG, ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_CONFIG + "." + Timex.toFormat14())){
				System.out.println("previous config file backup fail!");		
			}
		}
		
		// Returns whatever XmlFileWriter.createXML reports for writing the root element to the
		// full path.
		return XmlFileWriter.createXML(ConfigInfo.HOME_DIR + "/conf/" + FILE_NAME_CONFIG, config);
	}

	/**
	 * If value not equals default, add element
	 * 
	 * @param element
	 * @param left
	 * @param right
	 * @param key
	 * @param value
	 */
	public void addContentNotEqual(Element element, Object left, Object right, String key, String value) {
		// Uses equals on the boxed values, so left must not be null and right must box to the same
		// type as left; a Long never equals an Integer. Only left decides whether anything is
		// added; value is the text that gets written.
		if(!left.equals(right)) {
			element.addContent(createElement(key, value));
		}
	}

	/* set configuration */
	public boolean setConfig() {
		// webtemplate
		webtemplate = new Element("service");
		// On each call, setConfig rebuilds every section from ConfigInfo and returns true when it
		// finishes. The webtemplate use attribute is Y or N from IS_AGENT_USE_WEB_TEMPLATE.
		webtemplate.setAttribute("name", "webtemplate");
		webtemplate.setAttribute("use", (ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE? "Y" : "N"));
		webtemplate.addContent(createElement("wid", ConfigInfo.WT_WID));
		Element wt_tables = createElement("tables", "");
		// The size of WT_TABLE_MASTER sets the table count. Each of the nine other WT_TABLE lists
		// is read at the same index, so each must hold at least that many entries. sequence counts
		// from 1, so index 0 is written as sequence 1.
		for(int i=0; i<ConfigInfo.WT_TABLE_MASTER.size(); i++) {
			Element table = createElement("table", "");
			table.setAttribute("sequence", (i+1) + "");
			table.addContent(createElement("cliinfo", ConfigInfo.WT_TABLE_MASTER.get(i)));
			table.addContent(createElement("cliidmap", ConfigInfo.WT_TABLE_CLIENTIDMAP.get(i)));
			table.addContent(createElement("clisession", ConfigInfo.WT_TABLE_SESSION.get(i)));
			table.addContent(createElement("sendstat", ConfigInfo.WT_TABLE_SENDSTAT.get(i)));
			table.addContent(createElement("failcnt", ConfigInfo.WT_TABLE_FAILCNT.get(i)));
			table.addContent(createElement("failcntall", ConfigInfo.WT_TABLE_FAILCNTALL.get(i)));
			table.addContent(createElement("succrate", ConfigInfo.WT_TABLE_SUCCRATE.get(i)));
			table.addContent(createElement("sendspeed", ConfigInfo.WT_TABLE_SENDSPEED.get(i)));
			table.addContent(createElement("sendspeedall", ConfigInfo.WT_TABLE_SENDSPEEDALL.get(i)));
			table.addContent(createElement("errhistory", ConfigInfo.WT_TABLE_ERRHISTORY.get(i)));
			wt_tables.addContent(table);
		}
		webtemplate.addContent(wt_tables);

		// agentinfo
		agentinfo = new Element("service");
		agentinfo.setAttribute("name", "agentinfo");
		agentinfo.setAttribute("use", (ConfigInfo.IS_AGENT_USE_AGENTINFO? "Y" : "N"));

		agentinfo.addContent(createElement("aiurl", ConfigInfo.AI_URL));
		
		// client ID
		agentinfo.addContent(new Comment(ConfigDefine.getComment("clientID")));
		// clientID is always written as an empty element.
		agentinfo.addContent(createElement("clientID", ""));
		
		Element ai_frequency = createElement("frequency", "");
		ai_frequency.addContent(createElement("SendStateFailCount", ConfigInfo.AI_SEND_FREQ_SSFC + ""));
		ai_frequency.addContent(createElement("SendSpeed", ConfigInfo.AI_SEND_FREQ_SPD + ""));
		ai_frequency.addContent(createElement("SuccessRate", ConfigInfo.AI_SEND_FREQ_SR + ""));
		agentinfo.addContent(new Comment(ConfigDefine.getComment("frequency")));
		agentinfo.addContent(ai_frequency);
		
		// collect type
		agentinfo.addContent(new Comment(ConfigDefine.getComment("collectType")));
		// collectType is 1 when IS_COLLECT_FROM_DB is set and 2 otherwise.
		agentinfo.addContent(createElement("collectType", ConfigInfo.IS_COLLECT_FROM_DB? "1" : "2"));
		
		Element ai_threshold = createElement("threshold", "");
		ai_threshold.addContent(createElement("smsRdy", ConfigInfo.AI_TH_SMS_READY + ""));
		ai_threshold.addContent(createElement("smsWaitRpt", ConfigInfo.AI_TH_SMS_WAIT_REPORT + ""));
		ai_threshold.addContent(createElement("smsRcvdRpt", ConfigInfo.AI_TH_SMS_RECEIVED_REPORT + ""));
		ai_threshold.addContent(createElement("mmsReady", ConfigInfo.AI_TH_MMS_READY + ""));
		ai_threshold.addContent(createElement("mmsWaitRpt", ConfigInfo.AI_TH_MMS_WAIT_REPORT + ""));
		ai_threshold.addContent(createElement("mmsRcvdRpt", ConfigInfo.AI_TH_MMS_RECEIVED_REPORT + ""));
		ai_threshold.addContent(createElement("smsSr", ConfigInfo.AI_TH_SMS_SUCCESSRATE + ""));
		ai_threshold.addContent(createElement("smsSrH", ConfigInfo.AI_TH_SMS_SUCCESSRATE_HOUR + ""));
		ai_threshold.addContent(createElement("smsSr10m", ConfigInfo.AI_TH_SMS_SUCCESSRATE_10MIN + ""));
		ai_threshold.addContent(createElement("mmsSr", ConfigInfo.AI_TH_MMS_SUCCESSRATE + ""));
		ai_threshold.addContent(createElement("mmsSrH", ConfigInfo.AI_TH_MMS_SUCCESSRATE_HOUR + ""));
		ai_threshold.addContent(createElement("mmsSr10m", ConfigInfo.AI_TH_MMS_SUCCESSRATE_10MIN + ""));
		
		agentinfo.addContent(new Comment(ConfigDefine.getComment("threshold")));
		agentinfo.addContent(ai_threshold);
		
		// sms
		sms = new Element("service");
		sms.setAttribute("name", "sms");
		// mt and mo are attributes, not child elements, and are always written as Y or N.
		sms.setAttribute("mt", (ConfigInfo.IS_AGENT_USE_SMS? "Y" : "N"));
		sms.setAttribute("mo", (ConfigInfo.IS_AGENT_USE_SMSMO? "Y" : "N"));
		
		// receiver is written only when IS_AGENT_USE_SMS_RECEIVER is true, because the default it
		// is compared against is false.
		addContentNotEqual(sms,
				ConfigInfo.IS_AGENT_USE_SMS_RECEIVER,
				false,
				"receiver",
				(ConfigInfo.IS_AGENT_USE_SMS_RECEIVER? "Y" : "N"));

		// The sessions element is attached without cloning, so it takes sms as its parent. JDOM
		// refuses to add an element that already has a parent, so this works only while smsSession
		// is still unattached.
		if(smsSession!=null) sms.addContent(smsSession);

		Element sms_tables = createElement("tables", "");
		// SMS_TABLE_COUNT drives the loop. SMS_TABLE_SEND, SMS_TABLE_LOG, SMS_LOG_INTERVAL, and
		// every list read under an enabled flag, need at least that many entries. A list behind a
		// disabled flag is not read.
		for(int i=0; i<ConfigInfo.SMS_TABLE_COUNT; i++) {
			Element table = createElement("table", "");
			table.setAttribute("sequence", (i+1) + "");
			table.addContent(createElement("send", ConfigInfo.SMS_TABLE_SEND.get(i)));
			table.addContent(createElement("log", ConfigInfo.SMS_TABLE_LOG.get(i)));
			if(ConfigInfo.IS_SMS_SPAM_FILTER)  {
				table.addContent(createElement("spam", ConfigInfo.SMS_TABLE_SPAM.get(i)));
			}
			if(ConfigInfo.IS_SMS_PCB_FILTER) {
				table.addContent(createElement("pcb", ConfigInfo.SMS_TABLE_PCB.get(i)));
			}
			if(ConfigInfo.IS_SMS_RESEND) {
				table.addContent(createElement("resend", ConfigInfo.SMS_TABLE_RESEND.get(i)));
			}
			// With SMS MO enabled, each table gets both a recv and a recvMap element.
			if(ConfigInfo.IS_AGENT_USE_SMSMO) {
				table.addContent(createElement("recv", ConfigInfo.SMSMO_TABLE_RECV.get(i)));
				table.addContent(createElement("recvMap", ConfigInfo.SMSMO_TABLE_RECVMAP.get(i)));
			}
			
			table.addContent(new Comment(ConfigDefine.getComment("logType")));
			table.addContent(createElement("logType", ConfigInfo.SMS_LOG_INTERVAL.get(i)));
			
			sms_tables.addContent(table);
		}
		sms.addContent(sms_tables);
		
		addContentNotEqual(sms,
				ConfigInfo.IS_SMS_SPAM_FILTER,
				false,
				"spamFilter",
				(ConfigInfo.IS_SMS_SPAM_FILTER?"Y":"N"));
		
		addContentNotEqual(sms,
				ConfigInfo.IS_SMS_PCB_FILTER,
				false,
				"pcbFilter",
				(ConfigInfo.IS_SMS_PCB_FILTER?"Y":"N"));

		// If SMS_SOCKET_TIMEOUT holds 30000, it differs from 60000 and a socketTimeout element
		// with text 30000 is added. At 60000 nothing is written.
		addContentNotEqual(sms,
				ConfigInfo.SMS_SOCKET_TIMEOUT,
				60000,
				"socketTimeout",
				ConfigInfo.SMS_SOCKET_TIMEOUT + "");

		addContentNotEqual(sms,
				ConfigInfo.SMS_TIMEOUT_HOUR,
				26,
				"expireTime",
				ConfigInfo.SMS_TIMEOUT_HOUR + "");
		
		addContentNotEqual(sms,
				ConfigInfo.SMS_SPAM_RELOAD_TIME,
				60,
				"spamReloadTime",
				ConfigInfo.SMS_SPAM_RELOAD_TIME + "");
		
		addContentNotEqual(sms,
				ConfigInfo.SMS_PCB_RELOAD_TIME,
				60,
				"pcbReloadTime",
				ConfigInfo.SMS_PCB_RELOAD_TIME + "");
		
		addContentNotEqual(sms,
				ConfigInfo.SMS_DUP_KEY_COUNT,
				0,
				"dupKeyCount",
				ConfigInfo.SMS_DUP_KEY_COUNT + "");

		addContentNotEqual(sms,
				ConfigInfo.SMS_SECURE_AUTH,
				0,
				"encryptProtocol",
				ConfigInfo.SMS_SECURE_AUTH + "");

		// Unlike the other flags, resend is written as the Boolean text true rather than Y, and
		// only when the flag is true.
		addContentNotEqual(sms,
				ConfigInfo.IS_SMS_RESEND,
				false,
				"resend",
				ConfigInfo.IS_SMS_RESEND + "");

		// mms
		mms = new Element("service");
		mms.setAttribute("name", "mms");
		mms.setAttribute("mt", (ConfigInfo.IS_AGENT_USE_MMS? "Y" : "N"));
		mms.setAttribute("mo", (ConfigInfo.IS_AGENT_USE_MMSMO? "Y" : "N"));
		
		addContentNotEqual(mms,
				ConfigInfo.IS_AGENT_USE_MMS_RECEIVER,
				false,
				"receiver",
				(ConfigInfo.IS_AGENT_USE_MMS_RECEIVER? "Y" : "N"));
		
		if(mmsSession!=null) mms.addContent(mmsSession);

		Element mms_tables = createElement("tables", "");
		for(int i=0; i<ConfigInfo.MMS_TABLE_COUNT; i++) {
			Element table = createElement("table", "");
			table.setAttribute("sequence", (i+1) + "");
			table.addContent(createElement("send", ConfigInfo.MMS_TABLE_SEND.get(i)));
			table.addContent(createElement("log", ConfigInfo.MMS_TABLE_LOG.get(i)));
			if(ConfigInfo.IS_MMS_SPAM_FILTER) {
				table.addContent(createElement("spam", ConfigInfo.MMS_TABLE_SPAM.get(i)));
			}
			if(ConfigInfo.IS_MMS_PCB_FILTER) {
				table.addContent(createElement("pcb", ConfigInfo.MMS_TABLE_PCB.get(i)));
			}
			if(ConfigInfo.IS_MMS_RESEND) {
				table.addContent(createElement("resend", ConfigInfo.MMS_TABLE_RESEND.get(i)));
			}
			// MMS MO adds only recv per table, with no recvMap.
			if(ConfigInfo.IS_AGENT_USE_MMSMO) {
				table.addContent(createElement("recv", ConfigInfo.MMSMO_TABLE_RECV.get(i)));
			}
			
			table.addContent(new Comment(ConfigDefine.getComment("logType")));
			table.addContent(createElement("logType", ConfigInfo.MMS_LOG_INTERVAL.get(i)));
			
			mms_tables.addContent(table);
		}
		mms.addContent(mms_tables);
		
		addContentNotEqual(mms,
				ConfigInfo.IS_MMS_SPAM_FILTER,
				false,
				"spamFilter",
				(ConfigInfo.IS_MMS_SPAM_FILTER? "Y" : "N"));
		
		addContentNotEqual(mms,
				ConfigInfo.IS_MMS_PCB_FILTER,
				false,
				"pcbFilter",
				(ConfigInfo.IS_MMS_PCB_FILTER? "Y" : "N"));

		addContentNotEqual(mms,
				ConfigInfo.MMS_SOCKET_TIMEOUT,
				20000,
				"socketTimeout",
				ConfigInfo.MMS_SOCKET_TIMEOUT + "");
		
		// If MMS_TIMEOUT_HOUR holds 82, the expireTime element is left out. Any other value, such
		// as 48, is written as its decimal text.
		addContentNotEqual(mms,
				ConfigInfo.MMS_TIMEOUT_HOUR,
				82,
				"expireTime",
				ConfigInfo.MMS_TIMEOUT_HOUR + "");
		
		addContentNotEqual(mms,
				ConfigInfo.MMS_SPAM_RELOAD_TIME,
				60,
				"spamReloadTime",
				ConfigInfo.MMS_SPAM_RELOAD_TIME + "");
		
		addContentNotEqual(mms,
				ConfigInfo.MMS_PCB_RELOAD_TIME,
				60,
				"pcbReloadTime",
				ConfigInfo.MMS_PCB_RELOAD_TIME + "");

		addContentNotEqual(mms,
				ConfigInfo.MMS_DUP_KEY_COUNT,
				0,
				"dupKeyCount",
				ConfigInfo.MMS_DUP_KEY_COUNT + "");

		addContentNotEqual(mms,
				ConfigInfo.MMS_SECURE_AUTH,
				0,
				"encryptProtocol",
				ConfigInfo.MMS_SECURE_AUTH + "");
		
		addContentNotEqual(mms,
				ConfigInfo.MMS_RETRY_COUNT,
				3,
				"retryCount",
				ConfigInfo.MMS_RETRY_COUNT + "");

		addContentNotEqual(mms,
				ConfigInfo.IS_MMS_USE_TEXTFILE,
				false,
				"textFile",
				(ConfigInfo.IS_MMS_USE_TEXTFILE?"Y":"N"));

		addContentNotEqual(mms,
				ConfigInfo.MMS_TEXTFILE_CACHECOUNT,
				10,
				"textFileCacheCount",
				ConfigInfo.MMS_TEXTFILE_CACHECOUNT + "");
		
		// String settings are compared with the empty string, so any non-empty path is written.
		// equals is called on the value itself, so it must not be null.
		addContentNotEqual(mms,
				ConfigInfo.MMS_FILE_PATH,
				"",
				"filePath",
				ConfigInfo.MMS_FILE_PATH);
		
		addContentNotEqual(mms,
				ConfigInfo.MMS_TEXTFILE_PATH,
				"",
				"filePathText",
				ConfigInfo.MMS_TEXTFILE_PATH);
		
		addContentNotEqual(mms,
				ConfigInfo.MMS_IMGDOWNLOAD_TIMEOUT,
				5000,
				"imgTimeout",
				ConfigInfo.MMS_IMGDOWNLOAD_TIMEOUT + "");

		addContentNotEqual(mms,
				ConfigInfo.MMS_IMGDOWNLOAD_EXPIRE,
				7,
				"imgExpire",
				ConfigInfo.MMS_IMGDOWNLOAD_EXPIRE + "");

		addContentNotEqual(mms,
				ConfigInfo.MMS_IMGDOWNLOAD_CACHECOUNT,
				100,
				"imgCacheCount",
				ConfigInfo.MMS_IMGDOWNLOAD_CACHECOUNT + "");

		addContentNotEqual(mms,
				ConfigInfo.MMSMO_FILE_PATH,
				"",
				"filePathMo",
				ConfigInfo.MMSMO_FILE_PATH);

		addContentNotEqual(mms,
				ConfigInfo.IS_MMSMO_FILE_ENCRYPTION,
				false,
				"fileEncryptionMo",
				(ConfigInfo.IS_MMSMO_FILE_ENCRYPTION?"Y":"N"));

		addContentNotEqual(mms,
				ConfigInfo.IS_MMSMO_FILE_HEADER,
				false,
				"fileHeaderMo",
				(ConfigInfo.IS_MMSMO_FILE_HEADER?"Y":"N"));

		addContentNotEqual(mms,
				ConfigInfo.MMSMO_SECURITY_CONFIG,
				"",
				"SecurityConfigMo",
				ConfigInfo.MMSMO_SECURITY_CONFIG);

		addContentNotEqual(mms,
				ConfigInfo.IS_MMS_RESEND,
				false,
				"resend",
				ConfigInfo.IS_MMS_RESEND + "");
		
		// database
		dataBase = new Element("database");
		// The web template flag chooses the source for the whole database section: the WT_ values
		// when it is set, the plain DB_ values otherwise. Both branches write the same element
		// names.
		if(ConfigInfo.IS_AGENT_USE_WEB_TEMPLATE) {
			dataBase.addContent(createElement("driver",    ConfigInfo.WT_DB_DRIVER));
			dataBase.addContent(createElement("url",       ConfigInfo.WT_DB_URL));
			// A new AgentEncrypt is made for each attempt. If encryption throws
			// GeneralSecurityException, the message is printed and the plain value is written
			// under the plain element name.
			try {
				AgentEncrypt agent_encrypt = new AgentEncrypt();
				if("".equals(ConfigInfo.DB_USER) && ConfigInfo.IS_AGENT_USE_ENCRYPTION) {
					dataBase.addContent(createElement("idEnc",      agent_encrypt.encrypt(ConfigInfo.WT_DB_USER)));
				} else {
					dataBase.addContent(createElement("id",      ConfigInfo.WT_DB_USER));
				}
			} catch(GeneralSecurityException e) {
				System.out.println("can't encode id. E=["+ e.getMessage() + "]");
				dataBase.addContent(createElement("id",      ConfigInfo.WT_DB_USER));
			}
			
			try {
				AgentEncrypt agent_encrypt = new AgentEncrypt();
				// The element name stays password in both forms. The pwdEncryption flag in common
				// records which form was written.
				if(ConfigInfo.IS_AGENT_USE_ENCRYPTION) {
					dataBase.addContent(createElement("password",      agent_encrypt.encrypt(ConfigInfo.WT_DB_PASS)));
				} else {
					dataBase.addContent(createElement("password",      ConfigInfo.WT_DB_PASS));
				}
			} catch(GeneralSecurityException e) {
				System.out.println("can't encode password. E=["+ e.getMessage() + "]");
				dataBase.addContent(createElement("password",      ConfigInfo.WT_DB_PASS));
			}
			
			dataBase.addContent(createElement("autoCreation", ConfigInfo.WT_IS_TABLE_AUTO_CREATION? "Y" : "N"));
			
			// autoIncrement is written only when the vendor name equals Mysql exactly, case
			// included.
			if("Mysql".equals(ConfigInfo.WT_DB_VENDOR_NAME)) {
				dataBase.addContent(createElement("autoIncrement",
						(ConfigInfo.WT_IS_MYSQL_AUTOINCREMENT_RESET? "Y" : "N")));
			}

			addContentNotEqual(dataBase,
					ConfigInfo.WT_DB_MAX_ACTIVE,
					40,
					"maxActive",
					ConfigInfo.WT_DB_MAX_ACTIVE + "");
			
			addContentNotEqual(dataBase,
					ConfigInfo.WT_DB_MAX_IDLE,
					1,
					"maxIdle",
					ConfigInfo.WT_DB_MAX_IDLE + "");

			addContentNotEqual(dataBase,
					ConfigInfo.WT_DB_TIMEOUT,
					60,
					"dbTimeout",
					ConfigInfo.WT_DB_TIMEOUT + "");

			addContentNotEqual(dataBase,
					ConfigInfo.WT_SCHEMA_TYPE,
					"",
					"schemaType",
					ConfigInfo.WT_SCHEMA_TYPE);
			
			addContentNotEqual(dataBase,
					ConfigInfo.WT_DATA_COLLECT_INTERVAL,
					1000,
					"collectInterval",
					ConfigInfo.WT_DATA_COLLECT_INTERVAL + "");
		} else {
			dataBase.addContent(createElement("driver",    ConfigInfo.DB_DRIVER));
			dataBase.addContent(createElement("url",       ConfigInfo.DB_URL));
			try {
				AgentEncrypt agent_encrypt = new AgentEncrypt();
				if("".equals(ConfigInfo.DB_USER) && ConfigInfo.IS_AGENT_USE_ENCRYPTION) {
					dataBase.addContent(createElement("idEnc",      agent_encrypt.encrypt(ConfigInfo.DB_USER)));
				} else {
					dataBase.addContent(createElement("id",      ConfigInfo.DB_USER));
				}
			} catch(GeneralSecurityException e) {
				System.out.println("can't encode id. E=["+ e.getMessage() + "]");
				dataBase.addContent(createElement("id",      ConfigInfo.DB_USER));
			}
			
			try {
				AgentEncrypt agent_encrypt = new AgentEncrypt();
				if(ConfigInfo.IS_AGENT_USE_ENCRYPTION) {
					dataBase.addContent(createElement("password",      agent_encrypt.encrypt(ConfigInfo.DB_PASS)));
				} else {
					dataBase.addContent(createElement("password",      ConfigInfo.DB_PASS));
				}
			} catch(GeneralSecurityException e) {
				System.out.println("can't encode password. E=["+ e.getMessage() + "]");
				dataBase.addContent(createElement("password",      ConfigInfo.DB_PASS));
			}
			
			dataBase.addContent(createElement("autoCreation", ConfigInfo.IS_TABLE_AUTO_CREATION? "Y" : "N"));
			
			// Same exact, case-sensitive Mysql match as in the web template branch, here against
			// DB_VENDOR_NAME.
			if("Mysql".equals(ConfigInfo.DB_VENDOR_NAME)) {
				dataBase.addContent(createElement("autoIncrement",
						(ConfigInfo.IS_MYSQL_AUTOINCREMENT_RESET? "Y" : "N")));
			}

			addContentNotEqual(dataBase,
					ConfigInfo.DB_MAX_ACTIVE,
					40,
					"maxActive",
					ConfigInfo.DB_MAX_ACTIVE + "");
			
			addContentNotEqual(dataBase,
					ConfigInfo.DB_MAX_IDLE,
					1,
					"maxIdle",
					ConfigInfo.DB_MAX_IDLE + "");

			addContentNotEqual(dataBase,
					ConfigInfo.DB_TIMEOUT,
					60,
					"dbTimeout",
					ConfigInfo.DB_TIMEOUT + "");

			addContentNotEqual(dataBase,
					ConfigInfo.SCHEMA_TYPE,
					"",
					"schemaType",
					ConfigInfo.SCHEMA_TYPE);
			
			addContentNotEqual(dataBase,
					ConfigInfo.DATA_COLLECT_INTERVAL,
					1000,
					"collectInterval",
					ConfigInfo.DATA_COLLECT_INTERVAL + "");
		}
		
		// common
		common = new Element("common");
		common.addContent(new Comment(ConfigDefine.getComment("logLevel")));
		common.addContent(createElement("logLevel", ConfigInfo.LOG_SET_LEVEL));
		common.addContent(new Comment(ConfigDefine.getComment("logPath")));
		// An empty log path is replaced by HOME_DIR plus /log. The replacement is stored back into
		// ConfigInfo, so later readers of LOG_SET_PATH in this process see it as well.
		if("".equals(ConfigInfo.LOG_SET_PATH)) {
			ConfigInfo.LOG_SET_PATH = ConfigInfo.HOME_DIR + "/log";
		}
		common.addContent(createElement("logPath", ConfigInfo.LOG_SET_PATH));
		
		common.addContent(new Comment(ConfigDefine.getComment("rulecheck")));
		common.addContent(createElement("rulecheck", ConfigInfo.RULECHECKLEVEL + ""));
		common.addContent(new Comment(ConfigDefine.getComment("prepayment")));
		common.addContent(createElement("prepayment", ConfigInfo.IS_AGENT_USE_JS? "Y" : "N"));
		common.addContent(new Comment(ConfigDefine.getComment("characterSet")));
		common.addContent(createElement("characterSet", ConfigInfo.AGENT_CHARACTER_SET + ""));
		common.addContent(new Comment(ConfigDefine.getComment("dupSecond")));
		common.addContent(createElement("dupSecond", ConfigInfo.DUP_CHECK_SECOND + ""));
		common.addContent(new Comment(ConfigDefine.getComment("hidePhoneNumber")));
		common.addContent(createElement("hidePhoneNumber", ConfigInfo.IS_LOG_HIDE_PHONENUMBER? "Y" : "N"));
		common.addContent(new Comment(ConfigDefine.getComment("pwdEncryption")));
		common.addContent(createElement("pwdEncryption", ConfigInfo.IS_AGENT_USE_ENCRYPTION? "Y" : "N"));
		common.addContent(new Comment(ConfigDefine.getComment("submitTimeout")));
		common.addContent(createElement("submitTimeout", ConfigInfo.SUBMIT_TIMEOUT_HOUR + ""));
		
		Element send_times = createElement("sendTimes", "");
		// Adds one sendTime per key of SEND_START_TIME, in the order its keys are enumerated. The
		// end time is looked up by the same key; if that lookup gives null, endTime is written
		// without text.
		for(Enumeration<String> keys = ConfigInfo.SEND_START_TIME.keys() ; keys.hasMoreElements() ; ) {
			String key = keys.nextElement();
			// The same sendTime comment is repeated before each entry.
			send_times.addContent(new Comment(ConfigDefine.getComment("sendTime")));
			Element send_time = createElement("sendTime", "");
			send_time.setAttribute("dayOfWeek",key);
			send_time.addContent(createElement("startTime", ConfigInfo.SEND_START_TIME.get(key)));
			send_time.addContent(createElement("endTime", ConfigInfo.SEND_END_TIME.get(key)));
			send_times.addContent(send_time);
		}
		common.addContent(send_times);

		addContentNotEqual(common,
				ConfigInfo.IS_CONFIG_AUTO_RELOADING,
				false,
				"autoReload",
				(ConfigInfo.IS_CONFIG_AUTO_RELOADING?"Y":"N"));
		
		addContentNotEqual(common,
				ConfigInfo.IS_ENCRYPTION_USE_HOSTNAME,
				false,
				"pwdEncryptionHostName",
				(ConfigInfo.IS_ENCRYPTION_USE_HOSTNAME?"Y":"N"));

		addContentNotEqual(common,
				ConfigInfo.IS_AGENT_USE_ROUTETABLE,
				false,
				"routeTable",
				(ConfigInfo.IS_AGENT_USE_ROUTETABLE?"Y":"N"));

		addContentNotEqual(common,
				ConfigInfo.IS_USE_COLLECT_OVERTIME,
				false,
				"collectOvertime",
				(ConfigInfo.IS_USE_COLLECT_OVERTIME?"Y":"N"));
		
		addContentNotEqual(common,
				ConfigInfo.BIND_ENCRYPTION_TYPE,
				0,
				"bindEncryption",
				ConfigInfo.BIND_ENCRYPTION_TYPE + "");

		addContentNotEqual(common,
				ConfigInfo.IS_CHECK_PROCESS,
				false,
				"checkProcess",
				(ConfigInfo.IS_CHECK_PROCESS?"Y":"N"));

		// logRedirection is written whenever the value differs from WARN. The comparison is
		// case-sensitive because String.equals is used.
		addContentNotEqual(common,
				ConfigInfo.LOG_SET_REDIRECTION,
				"WARN",
				"logRedirection",
				ConfigInfo.LOG_SET_REDIRECTION);

		// If HANG_DETECT_TIME holds 300000, it is omitted. Any other value, for example 600000, is
		// written as hangDetectTime.
		addContentNotEqual(common,
				ConfigInfo.HANG_DETECT_TIME,
				300000,
				"hangDetectTime",
				ConfigInfo.HANG_DETECT_TIME + "");

		addContentNotEqual(common,
				ConfigInfo.IS_AGENT_USE_AUTO_SHUTDOWN,
				false,
				"autoShutdown",
				(ConfigInfo.IS_AGENT_USE_AUTO_SHUTDOWN? "Y" : "N"));

		addContentNotEqual(common,
				ConfigInfo.AUTO_SHUTDOWN_TIME,
				30,
				"autoShutdownTime",
				ConfigInfo.AUTO_SHUTDOWN_TIME + "");

		addContentNotEqual(common,
				ConfigInfo.XROSHOT_SEND_SIZE,
				1,
				"xroshotSendSize",
				ConfigInfo.XROSHOT_SEND_SIZE + "");

		addContentNotEqual(common,
				ConfigInfo.XROSHOT_MAS_URL,
				"http://rcs.xroshot.com/catalogs/MAS/recommended/0",
				"xroshotMasUrl",
				ConfigInfo.XROSHOT_MAS_URL);

		addContentNotEqual(common,
				ConfigInfo.XROSHOT_TCSMSG_URL,
				"http://rcs.xroshot.com/catalogs/FUS-TCSMSG/recommended/0",
				"xroshotTcsmsgUrl",
				ConfigInfo.XROSHOT_TCSMSG_URL);

		// Here the default comes from ConfigDefault rather than from a literal.
		addContentNotEqual(common,
				ConfigInfo.IS_AGENT_USE_EXTEND_CLASS,
				ConfigDefault.IS_AGENT_USE_EXTEND_CLASS,
				"extendClass",
				(ConfigInfo.IS_AGENT_USE_EXTEND_CLASS? "Y" : "N"));
		
		// watchdog
		if(ConfigInfo.IS_AGENT_USE_WATCHDOG) {
			// The watchdog section is built only when the watchdog is enabled. Otherwise the field
			// keeps what it held before, null on a fresh instance, and makeFile skips it.
			watchdog = new Element("watchdog");
			watchdog.setAttribute("use", (ConfigInfo.IS_AGENT_USE_WATCHDOG? "Y" : "N"));
			watchdog.addContent(createElement("table", ConfigInfo.WATCHDOG_TABLE_NAME));
			watchdog.addContent(createElement("flag", ConfigInfo.WATCHDOG_FLAG));
			watchdog.addContent(createElement("interval", ConfigInfo.WATCHDOG_INTERVAL + ""));
			watchdog.addContent(createElement("callback", ConfigInfo.WATCHDOG_CALLBACK));
			Element phones = createElement("phones", "");
			// A null WATCHDOG_PHONE list still produces an empty phones element, so the watchdog
			// section always carries phones.
			if(ConfigInfo.WATCHDOG_PHONE != null) {
				for(int i=0; i<ConfigInfo.WATCHDOG_PHONE.size(); i++) {
					phones.addContent(createElement("phone", ConfigInfo.WATCHDOG_PHONE.get(i)));
				}
			}
			watchdog.addContent(phones);
		}
		
		return true;
	}
}
