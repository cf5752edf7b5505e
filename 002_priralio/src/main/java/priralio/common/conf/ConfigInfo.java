/*
 * Holds the agent's whole configuration in public static fields that the rest of the program reads
 * directly. initialize records the config path, the home directory and JVM properties. When the
 * XML config file is absent, it seeds the fields from the key/value agent.conf, or from built-in
 * table names, then has ConfigMaker produce the file and renames the old files to .bak. reload
 * re-reads the XML through Config and overwrites the fields in loadInformationForXml, and writeLog
 * dumps the result once setLog has supplied a logger. main shows the required order: initialize,
 * Config.addConfig, reload, LogPool setup, setLog, writeLog; most reads fall back to the field's
 * current value, so values the file omits survive a reload.
 */
package priralio.common.conf;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import priralio.common.log.AgentLog;
import priralio.common.util.AgentEncrypt;
import priralio.common.util.AppVersion;
import priralio.common.util.SessionBean;
import priralio.common.util.XmlFileReader;
import priralio.main.XMain;

import org.jdom.Attribute;
import org.jdom.Element;

import yoyozo.config.YConf;
import yoyozo.config.xml.Config;
import yoyozo.logx.Log;
import yoyozo.logx.LogPool;
import yoyozo.sql.error.DBVendorName;
import yoyozo.util.Debug;
import yoyozo.util.Filex;
import yoyozo.util.Util;

/**
 * Configuration 파일을 읽어 설정 정보를 보관한다.
 */
public class ConfigInfo {
	/**
	 * Path passed to initialize; loadInformationForXml and setClientID read XML only while a file
	 * exists at this path.
	 */
	public static String configFile = "";
	/**
	 * Null until setLog runs. Several paths check for null and fall back to Debug.log, but
	 * writeLog uses it directly, so setLog must be called before writeLog.
	 */
	static AgentLog logSys = null;

	// [Program Setting Info]
	public static String APP_INFO = "";
	/**
	 * Set by initialize to the canonical parent of the config file's directory. For example, a
	 * config at /opt/agent/conf/agent.xml gives /opt/agent. conf/agent.conf, conf/session.xml,
	 * conf/extend-class.xml and the default log path are all resolved against it.
	 */
	public static String HOME_DIR = "";
	/**
	 * PROCESS_ID and SERVICE_NAME both receive the same process_id argument in initialize.
	 */
	public static String PROCESS_ID = "";
	public static String SERVICE_NAME = "";
	public static String JAVA_HOME = "";
	/**
	 * System.getProperty returns null when the JVM does not define a property, so these three may
	 * be null.
	 */
	public static String JAVA_VERSION = "";			// Java 버전 정보(Runtime Version)
	public static String JAVA_MODEL = "";			// 32, 64 bit 정보(Data Model)
	/**
	 * Set only at the end of loadInformationForXml, from whether AppVersion.os() starts with
	 * "Win"; the agent.conf path leaves it false.
	 */
	public static boolean IS_WINDOWS = false;		// 윈도우즈 운영체제 여부

	/**
	 * Read from common/autoReload as "Y"/"N"; this class only stores the flag.
	 */
	public static boolean IS_CONFIG_AUTO_RELOADING = false;
	/**
	 * Defaults to true. While true, the DB password, the DB user (when the plain id is empty) and
	 * gateway passwords are passed through AgentEncrypt.getDecryptedString before use.
	 */
	public static boolean IS_AGENT_USE_ENCRYPTION = true;
	public static boolean IS_ENCRYPTION_USE_HOSTNAME = false;
	public static boolean IS_AGENT_USE_ROUTETABLE = false;
	/**
	 * From common/bindEncryption in XML or agent.secure.cipher in agent.conf; getInt there keeps 0
	 * unless the configured value is positive.
	 */
	public static int BIND_ENCRYPTION_TYPE = 0;		// 암호화 방식
	public static boolean IS_AGENT_USE_JS = false;
	public static boolean IS_CHECK_PROCESS = false;	// Agent Process Check 여부

	/**
	 * Stays empty until a loader runs. Both loaders first set HOME_DIR + "/log" and then apply any
	 * override; main hands the result to LogPool.pathRoot.
	 */
	public static String LOG_SET_PATH = "";
	/**
	 * Level names passed by main to LogPool.level and to the system logger's levelRedirection.
	 */
	public static String LOG_SET_LEVEL = "INFO";
	public static String LOG_SET_REDIRECTION = "WARN";
	public static boolean IS_LOG_HIDE_PHONENUMBER = true;
	public static int DUP_CHECK_SECOND = 30;
	/**
	 * Held in hours. agent.conf supplies minutes, which are divided by 60 with integer division,
	 * so 90 minutes becomes 1.
	 */
	public static int SUBMIT_TIMEOUT_HOUR = 24;
	/**
	 * Read from common/hangDetectTime or hang.detect.time.
	 */
	public static int HANG_DETECT_TIME = 300000;		// HANG DETECT Thread의 체크 주기
	/**
	 * XML values are stored as given, but the agent.conf value is shifted up by one: a missing
	 * value, 0 or a negative value gives 1, and 2 gives 3.
	 */
	public static int AGENT_CHARACTER_SET = 1;
	public static int AGENT_CHARACTER_SET_GLOBAL = 1;
	/**
	 * In the agent.conf path, AUTO_SHUTDOWN_TIME is overwritten with fixed values chosen from the
	 * enabled modules whenever this flag is on; the XML path reads autoShutdownTime directly.
	 */
	public static boolean IS_AGENT_USE_AUTO_SHUTDOWN = false;
	public static int AUTO_SHUTDOWN_TIME = 30;
	/**
	 * Keyed by the dayOfWeek attribute text, with "HH:MM" text values defaulting to "00:00". The
	 * agent.conf path and the no-file defaults use only key "0". Reload adds or replaces entries
	 * but never removes them, so a day dropped from the XML keeps its earlier times.
	 */
	public static Hashtable<String, String> SEND_START_TIME = new Hashtable<String, String>();
	public static Hashtable<String, String> SEND_END_TIME = new Hashtable<String, String>();
	/**
	 * True only when the sms service map's enableSendCidSmsInfobank entry equals "Y" ignoring
	 * case. A missing entry gives false, not the previous value.
	 */
	public static boolean ENABLE_SEND_CIDSMS_INFOBANK = false;

	public static int XROSHOT_SEND_SIZE = 1;

	public static String XROSHOT_MAS_URL = "http://rcs.xroshot.com/catalogs/MAS/recommended/0";
	public static String XROSHOT_TCSMSG_URL = "http://rcs.xroshot.com/catalogs/FUS-TCSMSG/recommended/0";
	public static String XROSHOT_TCSMSG_IP = "";

    /**
     * Starts from ConfigDefault.RULECHECKLEVEL and is replaced by common/rulecheck. RULECHECK_LOW
     * and RULECHECK_HIGH are fixed levels 1 and 2 that this class never changes.
     */
    public static int RULECHECKLEVEL = ConfigDefault.RULECHECKLEVEL;
    public static int RULECHECK_LOW = 1;
    public static int RULECHECK_HIGH = 2;

	// [DataBase Configuration Info]
	public static String DB_DRIVER = "";
	public static String DB_URL = "";
	/**
	 * Kept as "administrator" unless the id element or the db.user key supplies a non-empty value.
	 */
	public static String DB_USER = "administrator";
	/**
	 * Holds the decrypted password after a load while encryption is on. writeLog prints "****" in
	 * its place.
	 */
	public static String DB_PASS = "";
	/**
	 * The XML path takes it from database/query. The agent.conf path picks a fixed statement by
	 * DB_VENDOR_NAME and leaves it empty for vendor names it does not list.
	 */
	public static String DB_VALIDATION_QUERY = "";
	/**
	 * Derived from the driver class through DBVendorName, and only when the driver text is
	 * non-empty. It also feeds APP_INFO.
	 */
	public static String DB_VENDOR_NAME = "";
	public static int DB_MAX_ACTIVE = 40;
	public static int DB_MAX_IDLE = 1;
	public static boolean IS_TABLE_AUTO_CREATION = true;
	public static boolean IS_MYSQL_AUTOINCREMENT_RESET = true;
	/**
	 * A value of "user", compared ignoring case, switches the SMS and MMS status codes below
	 * during the XML load.
	 */
	public static String SCHEMA_TYPE = "";			//일반모드:daemon, LB 모드:user
	/**
	 * Milliseconds. agent.conf gives seconds, which are multiplied by 1000.
	 */
	public static int DATA_COLLECT_INTERVAL = 1000;	// 누적 데이터 DB 삽입주기 (1초)
	public static boolean IS_USE_COLLECT_OVERTIME = false;
	public static int DB_TIMEOUT = 60;

	// [DataBase Configurataion Info - WebTemplate]
	public static String WT_DB_DRIVER = "";
	/**
	 * The WT_ database fields are filled from the same database element instead of the DB_ fields
	 * when the webtemplate service has use="Y".
	 */
	public static String WT_DB_URL = "";
	public static String WT_DB_USER = "administrator";
	public static String WT_DB_PASS = "";
	public static String WT_DB_VALIDATION_QUERY = "";
	public static String WT_DB_VENDOR_NAME = "";
	public static int WT_DB_MAX_ACTIVE = 40;
	public static int WT_DB_MAX_IDLE = 1;
	public static boolean WT_IS_TABLE_AUTO_CREATION = true;
	public static boolean WT_IS_MYSQL_AUTOINCREMENT_RESET = true;
	public static String WT_SCHEMA_TYPE = "";			//일반모드:daemon, LB 모드:user
	public static int WT_DATA_COLLECT_INTERVAL = 1000;	// 누적 데이터 DB 삽입주기 (1초)
	public static boolean WT_IS_USE_COLLECT_OVERTIME = false;
	public static int WT_DB_TIMEOUT = 60;

	// [WatchDog Configuration Info]
	public static boolean IS_AGENT_USE_WATCHDOG = false;
	/**
	 * Watchdog values come from the watchdog element in XML or the watchdog.* keys in agent.conf.
	 */
	public static String WATCHDOG_TABLE_NAME = "SC_WATCHDOG";
	public static String WATCHDOG_FLAG = "M_1";
	/**
	 * The XML load raises any value of 30000 or less to 30000, so 10000 becomes 30000; the
	 * agent.conf load applies no floor.
	 */
	public static int WATCHDOG_INTERVAL = 60000;
	public static String WATCHDOG_CALLBACK = "";
	/**
	 * Replaced by a new list on each load. writeLog checks it for null before printing each
	 * number.
	 */
	public static ArrayList<String> WATCHDOG_PHONE = new ArrayList<String>();

	// [WebTemplate Configuration Info]
	public static boolean IS_AGENT_USE_WEB_TEMPLATE = false;

	// [WebTemplate Table Info]
	public static int WT_TABLE_COUNT = 1;
	/**
	 * Web template id from the webtemplate service's wid child.
	 */
	public static String WT_WID = "";
	/**
	 * Parallel lists over the webtemplate table elements: index i holds the names from the table
	 * whose sequence attribute is i + 1, with a built-in default for each missing child.
	 */
	public static ArrayList<String> WT_TABLE_MASTER = new ArrayList<String>();
	public static ArrayList<String> WT_TABLE_CLIENTIDMAP = new ArrayList<String>();
	public static ArrayList<String> WT_TABLE_SESSION = new ArrayList<String>();
	public static ArrayList<String> WT_TABLE_SENDSTAT = new ArrayList<String>();
	public static ArrayList<String> WT_TABLE_FAILCNT = new ArrayList<String>();
	public static ArrayList<String> WT_TABLE_FAILCNTALL = new ArrayList<String>();
	public static ArrayList<String> WT_TABLE_SUCCRATE = new ArrayList<String>();
	public static ArrayList<String> WT_TABLE_SENDSPEED = new ArrayList<String>();
	public static ArrayList<String> WT_TABLE_SENDSPEEDALL = new ArrayList<String>();
	public static ArrayList<String> WT_TABLE_ERRHISTORY = new ArrayList<String>();

	// [AgentInfo Configuration Info]
	public static boolean IS_AGENT_USE_AGENTINFO = false;
	/**
	 * Base for the AI_URL_* fields. When the agentinfo service element exists, each of those
	 * fields becomes this base plus the matching ConfigDefault suffix.
	 */
	public static String AI_URL = "http://ai.agent.example:4000";
	public static String AI_CLIENT_ID = "";
	/**
	 * Until loadInformationForXml finds the agentinfo service, these fields hold bare paths rather
	 * than full URLs.
	 */
	public static String AI_URL_CONFIGINFO = "/oapi/client/ConfigInfo.do";
	public static String AI_URL_SENDSTAT = "/oapi/client/SendstatInfo.do";
	public static String AI_URL_SUCCESSRATE = "/oapi/client/SuccessRate.do";
	public static String AI_URL_FAILCOUNT = "/oapi/client/FailCount.do";
	public static String AI_URL_FAILCOUNT_ALL = "/oapi/client/FailCountAll.do";
	public static String AI_URL_SENDSPEED = "/oapi/client/SendSpeed.do";
	public static String AI_URL_SENDSPEED_ALL = "/oapi/client/SendSpeedAll.do";
	public static String AI_URL_ERRORHISTORY = "/oapi/client/ErrorHistory.do";
	/**
	 * Milliseconds. The agent.conf load caps it at 60000, so 90000 becomes 60000.
	 */
	public static int AI_SOCKET_TIMEOUT = 60000;	// 60 seconds
	public static int AI_TIMEOUT_HOUR = 24;			// 일 단위 처리 ( 24시간 )
	public static int AI_DUP_CHECK_SECOND = 0;
	public static int AI_BATCH_CNT = 1000;
	public static int AI_SENDQUE_SIZE = 1000;
	/**
	 * Send frequencies read from the agentinfo frequency child; a missing child keeps all three
	 * values.
	 */
	public static int AI_SEND_FREQ_SSFC = 5;
	public static int AI_SEND_FREQ_SPD = 30;
	public static int AI_SEND_FREQ_SR = 10;
	public static int AI_SEND_FREQ_ERR1 = 1;
	public static int AI_SEND_FREQ_ERR2 = 5;
	public static int AI_SEND_FREQ_ERR3 = 30;
	/**
	 * Queue-count thresholds from the agentinfo threshold child, each falling back to the current
	 * value.
	 */
	public static int AI_TH_SMS_READY = 50000;
	public static int AI_TH_SMS_WAIT_REPORT = 10000;
	public static int AI_TH_SMS_RECEIVED_REPORT = 10000;
	public static int AI_TH_MMS_READY = 50000;
	public static int AI_TH_MMS_WAIT_REPORT = 10000;
	public static int AI_TH_MMS_RECEIVED_REPORT = 10000;
	/**
	 * Success-rate thresholds, read the same way as the counts above.
	 */
	public static int AI_TH_SMS_SUCCESSRATE = 80;
	public static int AI_TH_SMS_SUCCESSRATE_HOUR = 80;
	public static int AI_TH_SMS_SUCCESSRATE_10MIN = 80;
	public static int AI_TH_MMS_SUCCESSRATE = 80;
	public static int AI_TH_MMS_SUCCESSRATE_HOUR = 80;
	public static int AI_TH_MMS_SUCCESSRATE_10MIN = 80;
	/**
	 * True only when agentinfo/collectType text equals "1". A missing element yields "" and so
	 * false. writeLog reports DB or MEMORY from this flag.
	 */
	public static boolean IS_COLLECT_FROM_DB = false;
	/**
	 * Filled only by the agent.conf load, one entry per call, defaulting to "SC_TRAN".
	 */
	public static ArrayList<String> AI_TABLE_SEND = new ArrayList<String>();

	// [SMS Configuration Info]
	public static boolean IS_AGENT_USE_SMS = false;
	/**
	 * The XML load sets mt, mo and receiver from the sms service map with no fallback: a missing
	 * entry means false.
	 */
	public static boolean IS_AGENT_USE_SMS_RECEIVER = false;
	public static boolean IS_AGENT_USE_SMSMO = false;
	public static boolean IS_SMS_SPAM_FILTER = false;
	public static boolean IS_SMS_PCB_FILTER = false;
	public static boolean IS_SMS_RESEND = false;

	// [SMS Table Info]
	public static int SMS_TABLE_COUNT = 1;
	/**
	 * Parallel lists where index i belongs to the table whose sequence is i + 1. The agent.conf
	 * path and the no-file defaults leave a single entry in each.
	 */
	public static ArrayList<String> SMS_TABLE_SEND = new ArrayList<String>();
	public static ArrayList<String> SMS_TABLE_LOG = new ArrayList<String>();
	public static ArrayList<String> SMS_TABLE_SPAM = new ArrayList<String>();
	public static ArrayList<String> SMS_TABLE_PCB = new ArrayList<String>();
	public static ArrayList<String> SMS_TABLE_RESEND = new ArrayList<String>();
	public static ArrayList<String> SMSMO_TABLE_RECV = new ArrayList<String>();
	public static ArrayList<String> SMSMO_TABLE_RECVMAP = new ArrayList<String>();
	/**
	 * Log table rotation unit per table, "month" unless the logType child or sms.log.interval says
	 * otherwise.
	 */
	public static ArrayList<String> SMS_LOG_INTERVAL = new ArrayList<String>();

	// [SMS Information]
	public static int SMS_SECURE_AUTH = 0;
	/**
	 * Milliseconds. The agent.conf load caps it at 60000.
	 */
	public static int SMS_SOCKET_TIMEOUT = 60000;	// 60 seconds
	public static int SMS_TIMEOUT_HOUR = 26;		// 일 단위 처리 ( 26시간 )
	public static int SMS_SPAM_RELOAD_TIME = 60;
	public static int SMS_PCB_RELOAD_TIME = 60;
	/**
	 * Read from the sms service map's dupKeyCount through getIntValue.
	 */
	public static int SMS_DUP_KEY_COUNT = 0;
	// schemaType이 user인 경우 1, 2, 3으로 변경된다.
	public static String SMS_STATUS_READY = "0";
	/**
	 * With schemaType "user", the SMS codes move from 0/1/2 to 1/2/3. A later reload without
	 * "user" does not restore them.
	 */
	public static String SMS_STATUS_WAIT_RPT = "1";
	public static String SMS_STATUS_GET_RPT = "2";

	// [MMS Configuration Info]
	public static boolean IS_AGENT_USE_MMS = false;
	public static boolean IS_AGENT_USE_MMS_RECEIVER = false;
	public static boolean IS_AGENT_USE_MMSMO = false;
	public static boolean IS_MMS_SPAM_FILTER = false;
	public static boolean IS_MMS_PCB_FILTER = false;
	public static boolean IS_MMS_RESEND = false;

	// [MMS Table Info]
	public static int MMS_TABLE_COUNT = 1;
	public static ArrayList<String> MMS_TABLE_SEND = new ArrayList<String>();
	public static ArrayList<String> MMS_TABLE_LOG = new ArrayList<String>();
	public static ArrayList<String> MMS_TABLE_SPAM = new ArrayList<String>();
	public static ArrayList<String> MMS_TABLE_PCB = new ArrayList<String>();
	public static ArrayList<String> MMS_TABLE_RESEND = new ArrayList<String>();
	public static ArrayList<String> MMSMO_TABLE_RECV = new ArrayList<String>();
	public static ArrayList<String> MMS_LOG_INTERVAL = new ArrayList<String>();

	// [MMS Information]
	public static int MMS_SECURE_AUTH = 0;
	/**
	 * MMS retry count from retryCount or mms.retry.count.
	 */
	public static int MMS_RETRY_COUNT = 3;
	/**
	 * In the agent.conf load, any value above 60000 is replaced by 20000, not 60000. For example,
	 * 90000 becomes 20000 while 60000 stays.
	 */
	public static int MMS_SOCKET_TIMEOUT = 20000;	// 20 seconds
	public static int MMS_TIMEOUT_HOUR = 82; 		// 일 단위 처리 (82시간)
	public static int MMS_SPAM_RELOAD_TIME = 60;
	public static int MMS_PCB_RELOAD_TIME = 60;
	public static int MMS_DUP_KEY_COUNT = 0;
	// schemaType이 user인 경우 1, 2, 3으로 변경된다.
	public static String MMS_STATUS_READY = "0";
	/**
	 * MMS codes start as 0/2/3, unlike SMS. With schemaType "user", only READY changes, to 1.
	 */
	public static String MMS_STATUS_WAIT_RPT = "2";
	public static String MMS_STATUS_GET_RPT = "3";

	// [MMS (Contents) Information]
	public static boolean IS_MMS_USE_TEXTFILE = false;	// MMS text file 저장 여부
	/**
	 * Read from textFileCacheCount in the mms service map; the agent.conf load leaves it
	 * unchanged.
	 */
	public static int MMS_TEXTFILE_CACHECOUNT = 10;
	public static String MMS_FILE_PATH = "";
	public static String MMS_TEXTFILE_PATH = "";
	public static String MMSMO_FILE_PATH = "";
	public static boolean IS_MMSMO_FILE_ENCRYPTION = false;		// MMS MO file encrytion 여부
	public static String MMSMO_SECURITY_CONFIG = "";
	/**
	 * Image download settings from imgTimeout, imgExpire and imgCacheCount, or the
	 * mms.imgdownload.* keys.
	 */
	public static int MMS_IMGDOWNLOAD_TIMEOUT = 5000;
	public static int MMS_IMGDOWNLOAD_EXPIRE = 7;
	public static int MMS_IMGDOWNLOAD_CACHECOUNT = 100;
	public static boolean IS_MMSMO_FILE_HEADER = false;
	/**
	 * Fixed anchor template in which ${URL} is the only variable part.
	 */
	public static final String MMS_URL_TAG = "<A HREF=\"${URL}\" ACCESSKEY=\"1\">[확인:연결하기]</A>";

	/**
	 * The batch, async and queue-size fields for SMS and MMS are set only by the agent.conf load;
	 * an XML reload leaves them unchanged.
	 */
	public static boolean IS_SMS_DBUPDATE_BATCH = false;
	public static boolean IS_SMS_NET_ASYNC = false;

	/**
	 * getInt keeps each default unless the configured value is positive.
	 */
	public static int SMS_BATCH_CNT = 1000;		// 한번에 처리할 데이터 수
	public static int SMS_SENDQUE_SIZE = 1000;	// 전송 Queue 크기
	public static int SMS_MOQUE_SIZE = 500;		// MO Queue 크기
	public static int SMS_ASYNC_SIZE = 100;		// SMS 비동기 크기

	public static boolean IS_MMS_DBUPDATE_BATCH = false;
	public static boolean IS_MMS_NET_ASYNC = false;

	public static int MMS_BATCH_CNT = 1000;		// 한번에 처리할 데이터 수
	public static int MMS_SENDQUE_SIZE = 1000;	// 전송 Queue 크기
	public static int MMS_MOQUE_SIZE = 500;		// MO Queue 크기
	public static int MMS_ASYNC_SIZE = 100;		// MMS 비동기 크기

	// [PI(Push Interface) Configuration Info]
	public static boolean IS_AGENT_USE_PI = false;
	public static boolean IS_PI_DBUPDATE_BATCH = false;

	// [PI (Push Interface) Information]
	public static int PI_TABLE_COUNT = 0;
	public static ArrayList<String> PI_TABLE_SEND = new ArrayList<String>();
	public static int PI_SOCKET_TIMEOUT = 60000;	// 60 seconds
	public static int PI_TIMEOUT_HOUR = 24; 		// 일 단위 처리
	public static int PI_DUP_CHECK_SECOND = 0;
	public static int PI_BATCH_CNT = 1000;
	public static int PI_SENDQUE_SIZE = 1000;

	/**
	 * When enabled, EXTEND_CLASS is reloaded from HOME_DIR/conf/extend-class.xml through
	 * XmlFileReader; otherwise it keeps its previous contents.
	 */
	public static boolean IS_AGENT_USE_EXTEND_CLASS = false;
	public static Hashtable<String, String> EXTEND_CLASS = new Hashtable<String, String>();

	/**
	 * Built only by the agent.conf load, one SessionBean per entry in the gateway id list.
	 */
	public static ArrayList<SessionBean> SMS_SESSION_LIST = new ArrayList<SessionBean>();
	public static ArrayList<SessionBean> MMS_SESSION_LIST = new ArrayList<SessionBean>();
	/**
	 * Replaced as a whole by setHtSessionList.
	 */
	public static Hashtable<String, SessionBean> SMS_htSESSION_LIST = new Hashtable<String, SessionBean>();
	public static Hashtable<String, SessionBean> MMS_htSESSION_LIST = new Hashtable<String, SessionBean>();

	/**
	 * Returns -1 when agent.conf fails to load or the XML file cannot be made, and 0 otherwise.
	 * When the XML file already exists, it only records paths and JVM properties and loads
	 * nothing; reload does the reading.
	 */
	public static int initialize(String config_file, String process_id) {

		//Config 셋팅
		configFile = config_file;
		// The "/../" is appended to the config file's parent before canonicalising. conf/x.xml
		// therefore yields the directory above conf.
		HOME_DIR = Filex.getCanonicalPath(new File(configFile).getParent() + "/../");
		PROCESS_ID = process_id;
		SERVICE_NAME = process_id;
		JAVA_HOME = System.getProperty("java.home");
		JAVA_VERSION = System.getProperty("java.runtime.version");
		JAVA_MODEL = System.getProperty("sun.arch.data.model");

		// xml 설정 파일이 없으면 agent.conf(또는 기본값)로 새로 생성한다.
		if (Filex.isFile(config_file) == false) {
			// A leftover agent.conf supplies the values, so the file ConfigMaker produces carries
			// its settings.
			if (Filex.isFile(HOME_DIR + "/conf/agent.conf")) {
				YConf.setFile(HOME_DIR + "/conf/agent.conf");
				// A failed YConf.reload aborts before any field is taken from agent.conf.
				if (YConf.reload() == false) {
					Debug.log("[CC-3001][%s] agent.conf load fail.", HOME_DIR + "/conf/agent.conf");
					return -1;
				}
				loadInformationForConf();
			} else {
				// Without agent.conf, each table list gets one built-in name and the send window
				// gets key "0". This gives every list an entry before ConfigMaker runs.
				SMS_TABLE_SEND.add("SC_TRAN");
				SMS_TABLE_LOG.add("SC_LOG");
				SMS_TABLE_SPAM.add("SC_SPAM");
				SMS_TABLE_PCB.add("SC_PCB");
				SMS_TABLE_RESEND.add("SC_RESEND");

				SMSMO_TABLE_RECV.add("MO_TRAN");
				SMSMO_TABLE_RECVMAP.add("MO_MAP");

				SMS_LOG_INTERVAL.add("month");

				MMS_TABLE_SEND.add("MMS_MSG");
				MMS_TABLE_LOG.add("MMS_LOG");
				MMS_TABLE_SPAM.add("SC_SPAM");
				MMS_TABLE_PCB.add("SC_PCB");
				MMS_TABLE_RESEND.add("MMS_RESEND");

				MMSMO_TABLE_RECV.add("MMS_MO");

				MMS_LOG_INTERVAL.add("month");

				SEND_START_TIME.put("0", "00:00");
				SEND_END_TIME.put("0", "00:00");
			}
			ConfigMaker config_maker = new ConfigMaker();
			// A negative makeFile result returns -1 before either legacy file is renamed. At
			// startup logSys is usually still null, so Debug.log reports it.
			if (config_maker.makeFile() < 0) {
				if (logSys != null)
					logSys.error("[CC-3001][%s] config file make fail.", config_file);
				else
					Debug.log("[CC-3001][%s]  config file make fail.", config_file);
				return -1;
			}
			// The rename happens only after the XML exists, so the next start skips this branch. A
			// failed rename is only logged, and initialize still returns 0.
			if (Filex.isFile(HOME_DIR + "/conf/agent.conf") == true && Filex.moveFile(HOME_DIR + "/conf/agent.conf", HOME_DIR + "/conf/agent.conf.bak") == false)
				Debug.log("[CC-3001][%s] agent.conf move fail.", HOME_DIR + "/conf/agent.conf");

			// session.xml is set aside the same way. Its failure is likewise logged and does not
			// abort.
			if (Filex.isFile(HOME_DIR + "/conf/session.xml") == true
					&& Filex.moveFile(HOME_DIR + "/conf/session.xml", HOME_DIR + "/conf/session.xml.bak") == false)
				Debug.log("[CC-3001][%s] session.xml move fail.", HOME_DIR + "/conf/session.xml");
		}

		return 0;
	}

	/**
	 * Returns true in every path, whether or not Config.reload succeeded. loadInformationForXml
	 * then runs on whatever Config currently holds.
	 */
	public static boolean reload() {
		if (Config.reload() < 0) {
			if (logSys != null) {
				logSys.error("config reload fail.");
			} else {
				Debug.log("config reload fail.");
			}
		}
		// Only this call moves XML values into the static fields; Config.reload alone changes none
		// of them.
		loadInformationForXml();
		if (logSys != null) {
			logSys.info("config file load complete");
		}
		return true;
	}

	/**
	 * Matches "sms" and "mms" exactly and case-sensitively, and ignores any other module name. The
	 * table passed in becomes the shared field itself; later changes to it are visible to every
	 * reader.
	 */
	public static void setHtSessionList(Hashtable<String, SessionBean> ht, String mModuleName){
		if( "sms".equals(mModuleName) ) {
			Hashtable<String, SessionBean> temp_session = ht;
			SMS_htSESSION_LIST = temp_session;
		} else if( "mms".equals(mModuleName) ) {
			Hashtable<String, SessionBean> temp_session = ht;
			MMS_htSESSION_LIST = temp_session;
		} 
	}
	
	public static void setHomeDir(String home_dir) {
		HOME_DIR = home_dir;
	}

	/**
	 * Wraps the given Log in a new AgentLog on each call, replacing any earlier logger.
	 */
	public static void setLog(Log log) {
		logSys = new AgentLog(log);
	}

	public static String getConfigFile() {
		return configFile;
	}

	// module_type 0: SMS, 1: MMS, 2: PI, 3: WebTemplate
	public static int getTableCount(int module_type) {
		// Any module_type outside 0 to 3 falls through and returns 0.
		int table_count = 0;
		switch (module_type) {
			case 0:
				table_count = SMS_TABLE_COUNT;
				break;
			case 1:
				table_count = MMS_TABLE_COUNT;
				break;
			case 2:
				table_count = PI_TABLE_COUNT;
				break;
			case 3:
				table_count = WT_TABLE_COUNT;
				break;
			default:
				break;
		}
		return table_count;
	}

	/**
	 * Uses "" as the default, so a missing or empty child yields an empty string.
	 */
	static String getElementText(Element parent_element, String name) {
		return getElementText(parent_element, name, "");
	}

	/**
	 * Refreshes only AI_CLIENT_ID. It looks up a top-level agentinfo element, not the service
	 * element with name="agentinfo" that loadInformationForXml reads.
	 */
	public static void setClientID() {
		//config reload
		if ( Config.reload() < 0 ) {
			if( logSys != null) {
				logSys.error("config reload fail.");
			} else {
				Debug.log("config reload fail.");
			}
		}

		if (Filex.isFile(configFile)) {
			Element agentinfo = Config.getElement("agentinfo");
			// Keeps the current id when the element or its clientID child is absent or empty.
			AI_CLIENT_ID = getElementText(agentinfo, "clientID", AI_CLIENT_ID);
		}
	}

	/**
	 * Returns default_value when the parent is null, the child is absent or its text is empty. For
	 * example, <logLevel></logLevel> yields the default rather than "".
	 */
	static String getElementText(Element parent_element, String name, String default_value) {
		if (parent_element != null) {
			Element element = parent_element.getChild(name);
			if (element != null) {
				String text = element.getText();
				if (text != null && text.length() > 0)
					return text;
			}
		}
		return default_value;
	}

	/**
	 * Never returns null: a null parent gives an empty list, and children with empty text are
	 * skipped. So <phone/><phone>1</phone> yields a single entry.
	 */
	static ArrayList<String> getElementArray(Element parent_element, String name) {
		ArrayList<String> list = new ArrayList<String>();

		if (parent_element != null) {
			List<Element> element = parent_element.getChildren(name);
			for (int i = 0; i < element.size(); i++) {
				String text = element.get(i).getText();
				if (text != null && text.length() > 0)
					list.add(text);
			}
			return list;
		}
		return list;
	}

	/**
	 * Returns "" when the parent or the attribute is absent; an attribute present with an empty
	 * value also yields "".
	 */
	public static String getAttributeValue(Element parent_element, String attribute_name) {
		if (parent_element != null) {
			Attribute attribute = parent_element.getAttribute(attribute_name);
			if (attribute != null) {
				String value = attribute.getValue();
				return value;
			}
		}
		return "";
	}

	/**
	 * Only a null map entry falls back. An empty string is returned as stored, unlike
	 * getElementText.
	 */
	static String getStringValue(HashMap<String, String> hm, String key, String default_value) {
		String value = hm.get(key);
		if (value == null)
			return default_value;
		return value;
	}

	/**
	 * Passes the map value through Util.getNumbers and then Util.atoi. The default is returned
	 * when that step yields the empty literal.
	 */
	static int getIntValue(HashMap<String, String> hm, String key, int default_value) {
		String value = Util.getNumbers(hm.get(key));
		if (value == "")
			return default_value;
		return Util.atoi(value);
	}

	/**
	 * agent.conf의 key 값이 compare와 같은지 boolean으로 반환한다.
	 */
	private static boolean getStringToBoolean(String key, String compare, boolean default_value) {
		// Missing or empty keys keep default_value; otherwise the comparison ignores case, so with
		// compare "on", "ON" gives true and "off" or "yes" give false.
		String value = YConf.get(key);
		if (value != null && value.length() > 0)
			return compare.equalsIgnoreCase(value);
		return default_value;
	}

	private static boolean getStringToBoolean(String group_id, String key, String compare, boolean default_value) {
		return compare.equalsIgnoreCase(get(group_id, key));
	}

	/**
	 * agent.conf의 key, value값을 String으로 반환한다.
	 */
	public static String get(String key, String default_value) {
		// Missing or empty values return default_value; the value is fetched a second time on
		// return.
		String value = YConf.get(key);
		if (value != null && value.length() > 0)
			return YConf.get(key);
		return default_value;
	}

	private static String get(String group_id, String key, String default_value) {
		String value = YConf.get(group_id, key);
		if (value != null && value.length() > 0)
			return YConf.get(group_id, key);
		return default_value;
	}

	/**
	 * agent.conf의 key, value값을 int형으로 반환한다.
	 */
	private static int getInt(String key, int default_value) {
		// Zero and negative values count as unset. A key set to 0 therefore keeps the default, and
		// 0 cannot be configured through this helper.
		return YConf.getInt(key) > 0 ? YConf.getInt(key) : default_value;
	}

	private static int getInt(String group_id, String key, int default_value) {
		return YConf.getInt(group_id, key) > 0 ? YConf.getInt(group_id, key) : default_value;
	}

	/**
	 * config xml 정보들을 load한다.
	 */
	static void loadInformationForXml() {
		// The whole load runs only when the config file exists. Every field keeps its value
		// otherwise.
		if (Filex.isFile(configFile)) {
			//common Parts
			Element common = Config.getElement("common");
			// Boolean fields are converted to "Y"/"N" as the default, so a missing element keeps
			// the flag. Any text other than y/Y, such as "yes", gives false.
			IS_CONFIG_AUTO_RELOADING = "Y".equalsIgnoreCase(getElementText(common, "autoReload", IS_CONFIG_AUTO_RELOADING ? "Y" : "N"));

			IS_AGENT_USE_ENCRYPTION = "Y".equalsIgnoreCase(getElementText(common, "pwdEncryption", IS_AGENT_USE_ENCRYPTION ? "Y" : "N"));
			IS_ENCRYPTION_USE_HOSTNAME = "Y".equalsIgnoreCase(getElementText(common, "pwdEncryptionHostName", IS_ENCRYPTION_USE_HOSTNAME ? "Y" : "N"));
			IS_AGENT_USE_ROUTETABLE = "Y".equalsIgnoreCase(getElementText(common, "routeTable", IS_AGENT_USE_ROUTETABLE ? "Y" : "N"));

			// Numeric text goes through Util.atoi, with the current value turned into text as the
			// default.
			AGENT_CHARACTER_SET = Util.atoi(getElementText(common, "characterSet", "" + AGENT_CHARACTER_SET));
			AGENT_CHARACTER_SET_GLOBAL = Util.atoi(getElementText(common, "characterSetGlobal", "" + AGENT_CHARACTER_SET_GLOBAL));

			BIND_ENCRYPTION_TYPE = Util.atoi(getElementText(common, "bindEncryption", "" + BIND_ENCRYPTION_TYPE));
			IS_AGENT_USE_JS = "Y".equalsIgnoreCase(getElementText(common, "prepayment", IS_AGENT_USE_JS ? "Y" : "N"));

			IS_CHECK_PROCESS = "Y".equalsIgnoreCase(getElementText(common, "checkProcess", IS_CHECK_PROCESS ? "Y" : "N"));

			LOG_SET_LEVEL = getElementText(common, "logLevel", LOG_SET_LEVEL);
			// Resetting the path first makes a removed logPath element fall back to HOME_DIR/log
			// rather than keep an earlier override.
			LOG_SET_PATH = HOME_DIR + "/log";
			LOG_SET_PATH = getElementText(common, "logPath", LOG_SET_PATH);
			LOG_SET_REDIRECTION = getElementText(common, "logRedirection", LOG_SET_REDIRECTION);

			IS_LOG_HIDE_PHONENUMBER = "Y".equalsIgnoreCase(getElementText(common, "hidePhoneNumber", IS_LOG_HIDE_PHONENUMBER ? "Y" : "N"));

			DUP_CHECK_SECOND = Util.atoi(getElementText(common, "dupSecond", "" + DUP_CHECK_SECOND));
			SUBMIT_TIMEOUT_HOUR = Util.atoi(getElementText(common, "submitTimeout", "" + SUBMIT_TIMEOUT_HOUR));
			HANG_DETECT_TIME = Util.atoi(getElementText(common, "hangDetectTime", "" + HANG_DETECT_TIME));

			IS_AGENT_USE_AUTO_SHUTDOWN = "Y".equalsIgnoreCase(getElementText(common, "autoShutdown", IS_AGENT_USE_AUTO_SHUTDOWN ? "Y" : "N"));
			AUTO_SHUTDOWN_TIME = Util.atoi(getElementText(common, "autoShutdownTime", "" + AUTO_SHUTDOWN_TIME));

			XROSHOT_SEND_SIZE = Util.atoi(getElementText(common, "xroshotSendSize", ""+ XROSHOT_SEND_SIZE)); 
            XROSHOT_MAS_URL = getElementText(common, "xroshotMasUrl", XROSHOT_MAS_URL); 
            XROSHOT_TCSMSG_URL = getElementText(common, "xroshotTcsmsgUrl", XROSHOT_TCSMSG_URL); 
            XROSHOT_TCSMSG_IP = getElementText(common, "xroshotTcsmsgIp", XROSHOT_TCSMSG_IP);
            
			RULECHECKLEVEL = Util.atoi(getElementText(common, "rulecheck", "" + RULECHECKLEVEL));
			
			IS_USE_COLLECT_OVERTIME = "Y".equalsIgnoreCase(getElementText(common, "collectOvertime", IS_USE_COLLECT_OVERTIME ? "Y" : "N"));

			IS_AGENT_USE_EXTEND_CLASS = "Y".equalsIgnoreCase(getElementText(common, "extendClass", IS_AGENT_USE_EXTEND_CLASS ? "Y" : "N"));
			// The extend-class table is loaded only when the flag is on; a flag turned off leaves
			// the previous table in place.
			if (IS_AGENT_USE_EXTEND_CLASS)
				EXTEND_CLASS = XmlFileReader.getHashTableFromFile(HOME_DIR + "/conf/extend-class.xml", XmlFileReader.TYPE.EXTEND_CLASS);

			// 요일별 발송 시간대 설정
			if (common != null) {
				Element send_times = common.getChild("sendTimes");
				if (send_times != null) {
					List<Element> send_time_list = send_times.getChildren("sendTime");
					if (send_time_list != null && send_time_list.size() > 0) {
						for (int i = 0; i < send_time_list.size(); i++) {
							Element send_time = send_time_list.get(i);
							// Each sendTime needs a dayOfWeek attribute, because Hashtable rejects
							// a null key with NullPointerException.
							String day_of_week = send_time.getAttributeValue("dayOfWeek");
							SEND_START_TIME.put(day_of_week, getElementText(send_time, "startTime", "00:00"));
							SEND_END_TIME.put(day_of_week, getElementText(send_time, "endTime", "00:00"));
						}
					}
				}
			}

			// WebTemplate Parts
			Element webtemplate = Config.getElement("service", "name", "webtemplate");
			if (webtemplate != null) {
				HashMap<String, String> hmWT = Config.getMap("config", "service", "name", "webtemplate");
				IS_AGENT_USE_WEB_TEMPLATE = "Y".equalsIgnoreCase(hmWT.get("use"));
				WT_WID = getElementText(webtemplate, "wid", WT_WID);

				Element wt_tables = webtemplate.getChild("tables");
				// Once the webtemplate service exists, its tables child must be present, because
				// getChildren is called on it without a null check.
				List<Element> wt_table_list = wt_tables.getChildren("table");
				WT_TABLE_COUNT = wt_table_list.size();
				if (WT_TABLE_COUNT > 0) {
					// Tables are indexed by their sequence attribute so that list order follows
					// sequence, not document order. For example, sequences 2 then 1 put the
					// sequence-1 table at index 0.
					Hashtable<Integer, Element> ht_table = new Hashtable<Integer, Element>();
					for (int i = 0; i < wt_table_list.size(); i++) {
						Element table = wt_table_list.get(i);
						int sequence = Util.atoi(table.getAttributeValue("sequence"));
						ht_table.put(sequence, table);
					}
					for (int i = 0; i < wt_table_list.size(); i++) {
						// Sequences are expected to run 1..n. After a gap or a duplicate, get
						// returns null for some slot and getElementText fills that slot with the
						// built-in names.
						Element table = ht_table.get(i + 1);
						WT_TABLE_MASTER.add(getElementText(table, "cliinfo", "CLI_CLIENTINFO"));
						WT_TABLE_CLIENTIDMAP.add(getElementText(table, "cliidmap", "CLI_CLIENTIDMAP"));
						WT_TABLE_SESSION.add(getElementText(table, "clisession", "CLI_SESSION"));
						WT_TABLE_SENDSTAT.add(getElementText(table, "sendstat", "CLI_SENDSTATINFO"));
						WT_TABLE_FAILCNT.add(getElementText(table, "failcnt", "CLI_FAILCOUNT"));
						WT_TABLE_FAILCNTALL.add(getElementText(table, "failcntall", "CLI_FAILCOUNT_ALL"));
						WT_TABLE_SUCCRATE.add(getElementText(table, "succrate", "CLI_SUCCESSRATE"));
						WT_TABLE_SENDSPEED.add(getElementText(table, "sendspeed", "CLI_SENDSPEED"));
						WT_TABLE_SENDSPEEDALL.add(getElementText(table, "sendspeedall", "CLI_SENDSPEED_ALL"));
						WT_TABLE_ERRHISTORY.add(getElementText(table, "errhistory", "CLI_ERRORHISTORY"));
					}
				}
			}
			
			// Database Parts
			AgentEncrypt agent_encrypt = new AgentEncrypt();

			Element database = Config.getElement("database");

			// With web templates on, the database element fills only the WT_ fields, and DB_
			// fields keep their values.
			if (IS_AGENT_USE_WEB_TEMPLATE) {
				WT_DB_USER = getElementText(database, "id", WT_DB_USER);
				// idEnc is consulted only when the plain id is empty and encryption is on.
				if (WT_DB_USER.length() == 0 && IS_AGENT_USE_ENCRYPTION)
					WT_DB_USER = agent_encrypt.getDecryptedString(getElementText(database, "idEnc", WT_DB_USER));

				// With encryption on, the password element is treated as cipher text and always
				// decrypted.
				if (IS_AGENT_USE_ENCRYPTION)
					WT_DB_PASS = agent_encrypt.getDecryptedString(getElementText(database, "password", WT_DB_PASS));
				else
					WT_DB_PASS = getElementText(database, "password", WT_DB_PASS);

				WT_DB_DRIVER = getElementText(database, "driver", WT_DB_DRIVER);
				WT_DB_URL = getElementText(database, "url", WT_DB_URL);
				// The vendor name is updated only for a non-empty driver; otherwise the previous
				// name stays.
				if (WT_DB_DRIVER.length() != 0)
					WT_DB_VENDOR_NAME = DBVendorName.getVendorName(WT_DB_DRIVER);
				WT_DB_VALIDATION_QUERY = getElementText(database, "query", WT_DB_VALIDATION_QUERY);
				WT_DB_MAX_ACTIVE = Util.atoi(getElementText(database, "maxActive", "" + WT_DB_MAX_ACTIVE));
				WT_DB_MAX_IDLE = Util.atoi(getElementText(database, "maxIdle", "" + WT_DB_MAX_IDLE));
				WT_SCHEMA_TYPE = getElementText(database, "schemaType", WT_SCHEMA_TYPE);
				WT_DB_TIMEOUT = Util.atoi(getElementText(database, "dbTimeout", "" + WT_DB_TIMEOUT));

				// Switches both modules' status codes. A reload never switches them back.
				if (WT_SCHEMA_TYPE.equalsIgnoreCase("user")) {
					SMS_STATUS_READY = "1";
					SMS_STATUS_WAIT_RPT = "2";
					SMS_STATUS_GET_RPT = "3";

					MMS_STATUS_READY = "1";
					MMS_STATUS_WAIT_RPT = "2";
					MMS_STATUS_GET_RPT = "3";
				}

				WT_IS_TABLE_AUTO_CREATION = "Y".equalsIgnoreCase(getElementText(database, "autoCreation", WT_IS_TABLE_AUTO_CREATION ? "Y" : "N"));
				WT_IS_MYSQL_AUTOINCREMENT_RESET = "Y".equalsIgnoreCase(getElementText(database, "autoIncrement", WT_IS_MYSQL_AUTOINCREMENT_RESET ? "Y" : "N"));
				WT_DATA_COLLECT_INTERVAL = Util.atoi(getElementText(database, "collectInterval", "" + WT_DATA_COLLECT_INTERVAL));
			} else {
				DB_USER = getElementText(database, "id", DB_USER);
				if (DB_USER.length() == 0 && IS_AGENT_USE_ENCRYPTION)
					DB_USER = agent_encrypt.getDecryptedString(getElementText(database, "idEnc", DB_USER));

				if (IS_AGENT_USE_ENCRYPTION)
					DB_PASS = agent_encrypt.getDecryptedString(getElementText(database, "password", DB_PASS));
				else
					DB_PASS = getElementText(database, "password", DB_PASS);

				DB_DRIVER = getElementText(database, "driver", DB_DRIVER);
				DB_URL = getElementText(database, "url", DB_URL);
				if (DB_DRIVER.length() != 0)
					DB_VENDOR_NAME = DBVendorName.getVendorName(DB_DRIVER);
				DB_VALIDATION_QUERY = getElementText(database, "query", DB_VALIDATION_QUERY);
				DB_MAX_ACTIVE = Util.atoi(getElementText(database, "maxActive", "" + DB_MAX_ACTIVE));
				DB_MAX_IDLE = Util.atoi(getElementText(database, "maxIdle", "" + DB_MAX_IDLE));
				SCHEMA_TYPE = getElementText(database, "schemaType", SCHEMA_TYPE);
				DB_TIMEOUT = Util.atoi(getElementText(database, "dbTimeout", "" + DB_TIMEOUT));

				if (SCHEMA_TYPE.equalsIgnoreCase("user")) {
					SMS_STATUS_READY = "1";
					SMS_STATUS_WAIT_RPT = "2";
					SMS_STATUS_GET_RPT = "3";

					MMS_STATUS_READY = "1";
					MMS_STATUS_WAIT_RPT = "2";
					MMS_STATUS_GET_RPT = "3";
				}

				IS_TABLE_AUTO_CREATION = "Y".equalsIgnoreCase(getElementText(database, "autoCreation", IS_TABLE_AUTO_CREATION ? "Y" : "N"));
				IS_MYSQL_AUTOINCREMENT_RESET = "Y".equalsIgnoreCase(getElementText(database, "autoIncrement", IS_MYSQL_AUTOINCREMENT_RESET ? "Y" : "N"));
				DATA_COLLECT_INTERVAL = Util.atoi(getElementText(database, "collectInterval", "" + DATA_COLLECT_INTERVAL));
			}

			// watchdog Parts
			Element watchdog = Config.getElement("watchdog");
			if (watchdog != null) {
				IS_AGENT_USE_WATCHDOG = "Y".equalsIgnoreCase(watchdog.getAttributeValue("use"));

				WATCHDOG_TABLE_NAME = getElementText(watchdog, "table", WATCHDOG_TABLE_NAME);
				WATCHDOG_FLAG = getElementText(watchdog, "flag", WATCHDOG_FLAG);
				WATCHDOG_INTERVAL = Util.atoi(getElementText(watchdog, "interval", "" + WATCHDOG_INTERVAL));
				// Example: interval 10000 becomes 30000, while 45000 stays.
				if (WATCHDOG_INTERVAL <= 30000)
					WATCHDOG_INTERVAL = 30000; // 최소 30초

				WATCHDOG_CALLBACK = getElementText(watchdog, "callback", WATCHDOG_CALLBACK);
				// A missing phones child gives an empty list, through getElementArray's null
				// handling.
				WATCHDOG_PHONE = getElementArray(watchdog.getChild("phones"), "phone");
			}

			// AgentInfo Parts
			Element agentinfo = Config.getElement("service", "name", "agentinfo");
			if (agentinfo != null) {
				HashMap<String, String> hmAI = Config.getMap("config", "service", "name", "agentinfo");
				IS_AGENT_USE_AGENTINFO = "Y".equalsIgnoreCase(hmAI.get("use"));
				AI_URL = getElementText(agentinfo, "aiurl", AI_URL);
				// Each URL is rebuilt from the current base on every reload, so the suffixes are
				// never appended twice.
				AI_URL_CONFIGINFO = AI_URL + ConfigDefault.AI_URL_CONFIGINFO;
				AI_URL_SENDSTAT = AI_URL + ConfigDefault.AI_URL_SENDSTAT;
				AI_URL_SUCCESSRATE = AI_URL + ConfigDefault.AI_URL_SUCCESSRATE;
				AI_URL_FAILCOUNT = AI_URL + ConfigDefault.AI_URL_FAILCOUNT;
				AI_URL_SENDSPEED = AI_URL + ConfigDefault.AI_URL_SENDSPEED;
				AI_URL_ERRORHISTORY = AI_URL + ConfigDefault.AI_URL_ERRORHISTORY;
				AI_URL_FAILCOUNT_ALL = AI_URL + ConfigDefault.AI_URL_FAILCOUNT_ALL;
				AI_URL_SENDSPEED_ALL = AI_URL + ConfigDefault.AI_URL_SENDSPEED_ALL;

				// Frequency
				Element frequencies = agentinfo.getChild("frequency");
				AI_SEND_FREQ_SSFC = Util.atoi(getElementText(frequencies, "SendStateFailCount", "" + AI_SEND_FREQ_SSFC));
				AI_SEND_FREQ_SPD = Util.atoi(getElementText(frequencies, "SendSpeed", "" + AI_SEND_FREQ_SPD));
				AI_SEND_FREQ_SR = Util.atoi(getElementText(frequencies, "SuccessRate", "" + AI_SEND_FREQ_SR));

				// Threshold
				Element threshold = agentinfo.getChild("threshold");
				AI_TH_SMS_READY = Util.atoi(getElementText(threshold, "smsRdy", "" + AI_TH_SMS_READY));
				AI_TH_SMS_WAIT_REPORT = Util.atoi(getElementText(threshold, "smsWaitRpt", "" + AI_TH_SMS_WAIT_REPORT));
				AI_TH_SMS_RECEIVED_REPORT = Util.atoi(getElementText(threshold, "smsRcvdRpt", "" + AI_TH_SMS_RECEIVED_REPORT));
				AI_TH_MMS_READY = Util.atoi(getElementText(threshold, "mmsReady", "" + AI_TH_MMS_READY));
				AI_TH_MMS_WAIT_REPORT = Util.atoi(getElementText(threshold, "mmsWaitRpt", "" + AI_TH_MMS_WAIT_REPORT));
				AI_TH_MMS_RECEIVED_REPORT = Util.atoi(getElementText(threshold, "mmsRcvdRpt", "" + AI_TH_MMS_RECEIVED_REPORT));
				AI_TH_SMS_SUCCESSRATE = Util.atoi(getElementText(threshold, "smsSr", "" + AI_TH_SMS_SUCCESSRATE));
				AI_TH_SMS_SUCCESSRATE_HOUR = Util.atoi(getElementText(threshold, "smsSrH", "" + AI_TH_SMS_SUCCESSRATE_HOUR));
				AI_TH_SMS_SUCCESSRATE_10MIN = Util.atoi(getElementText(threshold, "smsSr10m", "" + AI_TH_SMS_SUCCESSRATE_10MIN));
				AI_TH_MMS_SUCCESSRATE = Util.atoi(getElementText(threshold, "mmsSr", "" + AI_TH_MMS_SUCCESSRATE));
				AI_TH_MMS_SUCCESSRATE_HOUR = Util.atoi(getElementText(threshold, "mmsSrH", "" + AI_TH_MMS_SUCCESSRATE_HOUR));
				AI_TH_MMS_SUCCESSRATE_10MIN = Util.atoi(getElementText(threshold, "mmsSr10m", "" + AI_TH_MMS_SUCCESSRATE_10MIN));
				AI_CLIENT_ID = getElementText(agentinfo, "clientID", AI_CLIENT_ID);
				// The single-argument getElementText yields "" when the element is missing, so the
				// flag becomes false rather than keeping its value.
				IS_COLLECT_FROM_DB = "1".equalsIgnoreCase(getElementText(agentinfo, "collectType"));
			}

			// SMS Parts
			HashMap<String, String> hmSms = Config.getMap("config", "service", "name", "sms");
			IS_AGENT_USE_SMS = "Y".equalsIgnoreCase(hmSms.get("mt"));
			IS_AGENT_USE_SMSMO = "Y".equalsIgnoreCase(hmSms.get("mo"));
			IS_AGENT_USE_SMS_RECEIVER = "Y".equalsIgnoreCase(hmSms.get("receiver"));

			IS_SMS_SPAM_FILTER = "Y".equalsIgnoreCase(getStringValue(hmSms, "spamFilter", IS_SMS_SPAM_FILTER ? "Y" : "N"));
			IS_SMS_PCB_FILTER = "Y".equalsIgnoreCase(getStringValue(hmSms, "pcbFilter", IS_SMS_PCB_FILTER ? "Y" : "N"));
			IS_SMS_RESEND = "Y".equalsIgnoreCase(getStringValue(hmSms, "resend", IS_SMS_RESEND ? "Y" : "N"));

			SMS_SOCKET_TIMEOUT = getIntValue(hmSms, "socketTimeout", SMS_SOCKET_TIMEOUT);
			SMS_TIMEOUT_HOUR = getIntValue(hmSms, "expireTime", SMS_TIMEOUT_HOUR);
			SMS_SPAM_RELOAD_TIME = getIntValue(hmSms, "spamReloadTime", SMS_SPAM_RELOAD_TIME);
			SMS_PCB_RELOAD_TIME = getIntValue(hmSms, "pcbReloadTime", SMS_PCB_RELOAD_TIME);
			SMS_DUP_KEY_COUNT = getIntValue(hmSms, "dupKeyCount", SMS_DUP_KEY_COUNT);
			SMS_SECURE_AUTH = getIntValue(hmSms, "encryptProtocol", SMS_SECURE_AUTH);

			ENABLE_SEND_CIDSMS_INFOBANK = "Y".equalsIgnoreCase(hmSms.get("enableSendCidSmsInfobank"));

			// The sms service element and its tables child must exist, because getChild and
			// getChildren are called on them without null checks.
			Element sms = Config.getElement("service", "name", "sms");

			Element sms_tables = sms.getChild("tables");

			List<Element> sms_table_list = sms_tables.getChildren("table");
			// With zero table elements, the count becomes 0 while the lists keep their earlier
			// contents.
			SMS_TABLE_COUNT = sms_table_list.size();
			if (SMS_TABLE_COUNT > 0) {
				Hashtable<Integer, Element> ht_table = new Hashtable<Integer, Element>();
				for (int i = 0; i < sms_table_list.size(); i++) {
					Element table = sms_table_list.get(i);
					int sequence = Util.atoi(table.getAttributeValue("sequence"));
					ht_table.put(sequence, table);
				}
				// The lists are cleared only when at least one table exists, so each reload
				// rebuilds them instead of appending.
				SMS_TABLE_SEND.clear();
				SMS_TABLE_LOG.clear();
				SMS_TABLE_SPAM.clear();
				SMS_TABLE_PCB.clear();
				SMS_TABLE_RESEND.clear();
				SMSMO_TABLE_RECV.clear();
				SMSMO_TABLE_RECVMAP.clear();
				SMS_LOG_INTERVAL.clear();
				for (int i = 0; i < sms_table_list.size(); i++) {
					// Same sequence rule as the webtemplate tables: index i takes sequence i + 1,
					// and a missing sequence gets the built-in names.
					Element table = ht_table.get(i + 1);
					SMS_TABLE_SEND.add(getElementText(table, "send", "SC_TRAN"));
					SMS_TABLE_LOG.add(getElementText(table, "log", "SC_LOG"));
					SMS_TABLE_SPAM.add(getElementText(table, "spam", "SC_SPAM"));
					SMS_TABLE_PCB.add(getElementText(table, "pcb", "SC_PCB"));
					SMS_TABLE_RESEND.add(getElementText(table, "resend", "SC_RESEND"));
					SMSMO_TABLE_RECV.add(getElementText(table, "recv", "MO_TRAN"));
					SMSMO_TABLE_RECVMAP.add(getElementText(table, "recvMap", "MO_MAP"));
					SMS_LOG_INTERVAL.add(getElementText(table, "logType", "month"));
				}
			}

			// MMS Parts
			HashMap<String, String> hmMms = Config.getMap("config", "service", "name", "mms");
			IS_AGENT_USE_MMS = "Y".equalsIgnoreCase(hmMms.get("mt"));
			IS_AGENT_USE_MMSMO = "Y".equalsIgnoreCase(hmMms.get("mo"));
			IS_AGENT_USE_MMS_RECEIVER = "Y".equalsIgnoreCase(hmMms.get("receiver"));

			IS_MMS_SPAM_FILTER = "Y".equalsIgnoreCase(getStringValue(hmMms, "spamFilter", IS_MMS_SPAM_FILTER ? "Y" : "N"));
			IS_MMS_PCB_FILTER = "Y".equalsIgnoreCase(getStringValue(hmMms, "pcbFilter", IS_MMS_PCB_FILTER ? "Y" : "N"));
			IS_MMS_RESEND = "Y".equalsIgnoreCase(getStringValue(hmMms, "resend", IS_MMS_RESEND ? "Y" : "N"));

			MMS_SOCKET_TIMEOUT = getIntValue(hmMms, "socketTimeout", MMS_SOCKET_TIMEOUT);
			MMS_RETRY_COUNT = getIntValue(hmMms, "retryCount", MMS_RETRY_COUNT);
			MMS_TIMEOUT_HOUR = getIntValue(hmMms, "expireTime", MMS_TIMEOUT_HOUR);
			MMS_SPAM_RELOAD_TIME = getIntValue(hmMms, "spamReloadTime", MMS_SPAM_RELOAD_TIME);
			MMS_PCB_RELOAD_TIME = getIntValue(hmMms, "pcbReloadTime", MMS_PCB_RELOAD_TIME);
			MMS_DUP_KEY_COUNT = getIntValue(hmMms, "dupKeyCount", MMS_DUP_KEY_COUNT);
			MMS_SECURE_AUTH = getIntValue(hmMms, "encryptProtocol", MMS_SECURE_AUTH);

			IS_MMS_USE_TEXTFILE = "Y".equalsIgnoreCase(getStringValue(hmMms, "textFile", IS_MMS_USE_TEXTFILE ? "Y" : "N"));
			MMS_FILE_PATH = getStringValue(hmMms, "filePath", MMS_FILE_PATH);
			MMS_TEXTFILE_CACHECOUNT = getIntValue(hmMms, "textFileCacheCount", MMS_TEXTFILE_CACHECOUNT);
			MMS_TEXTFILE_PATH = getStringValue(hmMms, "filePathText", MMS_TEXTFILE_PATH);

			MMS_IMGDOWNLOAD_TIMEOUT = getIntValue(hmMms, "imgTimeout", MMS_IMGDOWNLOAD_TIMEOUT);
			MMS_IMGDOWNLOAD_EXPIRE = getIntValue(hmMms, "imgExpire", MMS_IMGDOWNLOAD_EXPIRE);
			MMS_IMGDOWNLOAD_CACHECOUNT = getIntValue(hmMms, "imgCacheCount", MMS_IMGDOWNLOAD_CACHECOUNT);

			MMSMO_FILE_PATH = getStringValue(hmMms, "filePathMo", MMSMO_FILE_PATH);
			IS_MMSMO_FILE_ENCRYPTION = "Y".equalsIgnoreCase(getStringValue(hmMms, "fileEncryptionMo", IS_MMSMO_FILE_ENCRYPTION ? "Y" : "N"));
			IS_MMSMO_FILE_HEADER = "Y".equalsIgnoreCase(getStringValue(hmMms, "fileHeaderMo", IS_MMSMO_FILE_HEADER ? "Y" : "N"));
			MMSMO_SECURITY_CONFIG = getStringValue(hmMms, "SecurityConfigMo", MMSMO_SECURITY_CONFIG);

			// Like sms, the mms service element and its tables child must be present.
			Element mms = Config.getElement("service", "name", "mms");

			Element mms_tables = mms.getChild("tables");

			List<Element> mms_table_list = mms_tables.getChildren("table");
			MMS_TABLE_COUNT = mms_table_list.size();
			// The MMS lists are cleared and rebuilt only when at least one table exists.
			if (MMS_TABLE_COUNT > 0) {
				Hashtable<Integer, Element> ht_table = new Hashtable<Integer, Element>();
				for (int i = 0; i < mms_table_list.size(); i++) {
					Element table = mms_table_list.get(i);
					int sequence = Util.atoi(table.getAttributeValue("sequence"));
					ht_table.put(sequence, table);
				}
				MMS_TABLE_SEND.clear();
				MMS_TABLE_LOG.clear();
				MMS_TABLE_SPAM.clear();
				MMS_TABLE_PCB.clear();
				MMS_TABLE_RESEND.clear();
				MMSMO_TABLE_RECV.clear();
				MMS_LOG_INTERVAL.clear();
				for (int i = 0; i < mms_table_list.size(); i++) {
					Element table = ht_table.get(i + 1);
					MMS_TABLE_SEND.add(getElementText(table, "send", "MMS_MSG"));
					MMS_TABLE_LOG.add(getElementText(table, "log", "MMS_LOG"));
					MMS_TABLE_SPAM.add(getElementText(table, "spam", "SC_SPAM"));
					MMS_TABLE_PCB.add(getElementText(table, "pcb", "SC_PCB"));
					MMS_TABLE_RESEND.add(getElementText(table, "resend", "MMS_RESEND"));
					MMSMO_TABLE_RECV.add(getElementText(table, "recv", "MMS_MO"));
					MMS_LOG_INTERVAL.add(getElementText(table, "logType", "month"));
				}
			}

			// Uses DB_VENDOR_NAME even when web templates are on, in which case that name comes
			// from an earlier load.
			APP_INFO = AppVersion.version(DB_VENDOR_NAME, SMS_SECURE_AUTH, MMS_SECURE_AUTH);
			IS_WINDOWS = AppVersion.os().startsWith("Win");

		} else {
			// Reached only when configFile is not an existing file.
			logSys.error("[CC-3002]don't read file agent.conf");
		}
	}

	/**
	 * agent.conf 정보들을 읽어 들인다.
	 */
	private static void loadInformationForConf() {
		// agent.conf switches count as on only when their value equals "on" ignoring case. A few
		// table and file switches compare with "y" instead.
		IS_AGENT_USE_JS = getStringToBoolean("agent.use.js", "on", IS_AGENT_USE_JS);
		IS_AGENT_USE_ENCRYPTION = getStringToBoolean("agent.use.encryption", "on", IS_AGENT_USE_ENCRYPTION);
		IS_ENCRYPTION_USE_HOSTNAME = getStringToBoolean("encryption.use.hostname", "on", IS_ENCRYPTION_USE_HOSTNAME);

		IS_AGENT_USE_WATCHDOG = getStringToBoolean("agent.use.watchdog", "on", IS_AGENT_USE_WATCHDOG);
		IS_AGENT_USE_ROUTETABLE = getStringToBoolean("agent.use.routetable", "on", IS_AGENT_USE_ROUTETABLE);
		IS_AGENT_USE_AUTO_SHUTDOWN = getStringToBoolean("agent.use.auto.shutdown", "on", IS_AGENT_USE_AUTO_SHUTDOWN);
		DUP_CHECK_SECOND = getInt("sms.dup.check.seconds", DUP_CHECK_SECOND);
		// The default is converted to minutes first, so a missing key gives 24 * 60 / 60 = 24, and
		// 150 gives 2.
		SUBMIT_TIMEOUT_HOUR = getInt("sms.submit_timeout.minute", SUBMIT_TIMEOUT_HOUR * 60) / 60;
		BIND_ENCRYPTION_TYPE = getInt("agent.secure.cipher", BIND_ENCRYPTION_TYPE);

		// The +1 makes a missing value 1, so legacy numbering is one lower than the XML
		// characterSet.
		AGENT_CHARACTER_SET = getInt("agent.character.set", 0) + 1;

		WATCHDOG_TABLE_NAME = get("watchdog.table.name", WATCHDOG_TABLE_NAME);
		WATCHDOG_FLAG = get("watchdog.flag", WATCHDOG_FLAG);
		WATCHDOG_INTERVAL = getInt("watchdog.interval", WATCHDOG_INTERVAL);
		WATCHDOG_CALLBACK = get("watchdog.callback", WATCHDOG_CALLBACK);
		// Takes whatever list YConf returns; writeLog guards against null when printing it.
		WATCHDOG_PHONE = YConf.getArrayList("watchdog.phone");

		LOG_SET_PATH = HOME_DIR + "/log";
		LOG_SET_PATH = get("log.set.path", LOG_SET_PATH);
		LOG_SET_LEVEL = get("log.set.level", LOG_SET_LEVEL);
		IS_LOG_HIDE_PHONENUMBER = getStringToBoolean("log.hide.phonenumber", "on", IS_LOG_HIDE_PHONENUMBER);

		// agent.conf has a single send window, stored under key "0".
		SEND_START_TIME.put("0", get("co.start_time", "00:00"));
		SEND_END_TIME.put("0", get("co.end_time", "00:00"));

		// Seconds to milliseconds, for example 5 becomes 5000. Zero or a missing key keeps the
		// current 1000 ms.
		DATA_COLLECT_INTERVAL = (getInt("data.collect.interval", 0) > 0) ? getInt(
				"data.collect.interval", DATA_COLLECT_INTERVAL) * 1000 : DATA_COLLECT_INTERVAL; // 초 단위 설정을 ms로 변환

		IS_USE_COLLECT_OVERTIME = getStringToBoolean("use.collect.overtime", "on", IS_USE_COLLECT_OVERTIME);

		DB_DRIVER = get("db.driver", DB_DRIVER);
		DB_URL = get("db.url", DB_URL);

		DB_USER = get("db.user", DB_USER);

		AgentEncrypt agent_encrypt = new AgentEncrypt();
		// db.user.enc is read and decrypted only when db.user is empty and encryption is on.
		if (DB_USER.length() == 0 && IS_AGENT_USE_ENCRYPTION) {
			DB_USER = get("db.user.enc", DB_USER);
			DB_USER = agent_encrypt.getDecryptedString(DB_USER);
		}

		DB_PASS = get("db.pass", DB_PASS);
		// With encryption on, db.pass is always treated as cipher text.
		if (IS_AGENT_USE_ENCRYPTION)
			DB_PASS = agent_encrypt.getDecryptedString(DB_PASS);

		if (DB_DRIVER.length() != 0)
			DB_VENDOR_NAME = DBVendorName.getVendorName(DB_DRIVER);

		// Chooses a fixed validation statement by vendor name; any other name leaves the field
		// unchanged.
		if ("Oracle".equals(DB_VENDOR_NAME)) {
			DB_VALIDATION_QUERY = "select sysdate from dual";
		} else if("Mssql".equals(DB_VENDOR_NAME)) {
			DB_VALIDATION_QUERY = "select getdate()";
		} else if("Mysql".equals(DB_VENDOR_NAME)) {
			DB_VALIDATION_QUERY = "select now()";
		} else if("Tibero".equals(DB_VENDOR_NAME)) {
			DB_VALIDATION_QUERY = "select to_char(sysdate, 'yyyymmddhh24miss') from dual";
		} else if("DB2".equals(DB_VENDOR_NAME)) {
			DB_VALIDATION_QUERY = "select current_date from sysibm.sysdummy1";
		} else if("Informix".equals(DB_VENDOR_NAME)) {
			DB_VALIDATION_QUERY = "select today from systables where tabid = 1";
		} else if("Sybase".equals(DB_VENDOR_NAME)) {
			DB_VALIDATION_QUERY = "select getdate()";
		} else if("Altibase".equals(DB_VENDOR_NAME)) {
			DB_VALIDATION_QUERY = "select to_char(sysdate, 'yyyymmddhh24miss') from dual";
		}
			
		// These two switches compare with "y", not "on".
		IS_TABLE_AUTO_CREATION = getStringToBoolean("table.auto.creation", "y", IS_TABLE_AUTO_CREATION);
		IS_MYSQL_AUTOINCREMENT_RESET = getStringToBoolean("mysql.autoincrement.reset", "y", IS_MYSQL_AUTOINCREMENT_RESET);
		SCHEMA_TYPE = get("schema.type", SCHEMA_TYPE);

		IS_AGENT_USE_SMS = getStringToBoolean("agent.use.sms", "on", IS_AGENT_USE_SMS);
		IS_AGENT_USE_SMS_RECEIVER = getStringToBoolean("agent.use.sms.receiver", "on",
				IS_AGENT_USE_SMS_RECEIVER);
		IS_AGENT_USE_SMSMO = getStringToBoolean("agent.use.smsmo", "on", IS_AGENT_USE_SMSMO);
		IS_SMS_DBUPDATE_BATCH = getStringToBoolean("sms.dbupdate.batch", "on", IS_SMS_DBUPDATE_BATCH);
		IS_SMS_NET_ASYNC = getStringToBoolean("sms.net.async", "on", IS_SMS_NET_ASYNC);
		// The single agent.use.spam key drives both SMS and MMS spam filtering, and
		// spam.reload.time sets both reload times.
		IS_SMS_SPAM_FILTER = getStringToBoolean("agent.use.spam", "on", IS_SMS_SPAM_FILTER);
		SMS_SPAM_RELOAD_TIME = getInt("spam.reload.time", SMS_SPAM_RELOAD_TIME);

		// Appends one entry per call. The PCB and resend tables have no keys here and always get
		// fixed names.
		SMS_TABLE_SEND.add(get("sms.table.send", "SC_TRAN"));
		SMS_TABLE_LOG.add(get("sms.table.log", "SC_LOG"));
		SMS_TABLE_SPAM.add(get("sms.table.spam", "SC_SPAM"));
		SMS_TABLE_PCB.add("SC_PCB");
		SMS_TABLE_RESEND.add("SC_RESEND");
		SMSMO_TABLE_RECV.add(get("smsmo.table.recv", "MO_TRAN"));
		SMSMO_TABLE_RECVMAP.add(get("smsmo.table.recvmap", "MO_MAP"));

		SMS_LOG_INTERVAL.add(get("sms.log.interval", "month"));

		SMS_SECURE_AUTH = getInt("sms.secure.auth", SMS_SECURE_AUTH);
		SMS_SOCKET_TIMEOUT = getInt("sms.socket.timeout", SMS_SOCKET_TIMEOUT);
		// Example: 90000 is cut to 60000.
		if (SMS_SOCKET_TIMEOUT > 60000)
			SMS_SOCKET_TIMEOUT = 60000;

		SMS_TIMEOUT_HOUR = getInt("sms.timeout.hour", SMS_TIMEOUT_HOUR);

		SMS_BATCH_CNT = getInt("sms.batch.count", SMS_BATCH_CNT);
		SMS_SENDQUE_SIZE = getInt("sms.sendque.size", SMS_SENDQUE_SIZE);
		SMS_MOQUE_SIZE = getInt("sms.moque.size", SMS_MOQUE_SIZE);
		SMS_ASYNC_SIZE = getInt("sms.async.size", SMS_ASYNC_SIZE);

		// The four gateway lists are parallel by index. The loop runs over the id list, so the ip,
		// port and pwd lists need at least as many entries.
		ArrayList<String> sms_list_ip = YConf.getArrayList("sms.gw.ip");
		ArrayList<String> sms_list_port = YConf.getArrayList("sms.gw.port");
		ArrayList<String> sms_list_id = YConf.getArrayList("sms.gw.id");
		ArrayList<String> sms_list_pwd = YConf.getArrayList("sms.gw.pwd");
		if (sms_list_id != null) {
			for (int i = 0; i < sms_list_id.size(); i++) {
				SessionBean session = new SessionBean();
				session.setIp(sms_list_ip.get(i));
				session.setPort(Util.atoi(sms_list_port.get(i)));
				session.setId(sms_list_id.get(i));
				String pwd = sms_list_pwd.get(i);
				// With encryption on, the configured pwd is cipher text. It is kept as EPwd and
				// decrypted into the plain pwd stored as NPwd.
				if (IS_AGENT_USE_ENCRYPTION) {
					session.setEPwd(pwd);
					pwd = agent_encrypt.getDecryptedString(pwd);
				}
				session.setNPwd(pwd);
				try {
					// EPwd is then replaced by a fresh encryption of the plain pwd. If that
					// throws, EPwd keeps the configured cipher text, or stays unset when
					// encryption is off.
					session.setEPwd(agent_encrypt.encrypt(pwd));
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
				SMS_SESSION_LIST.add(session);
			}
		}

		IS_AGENT_USE_MMS = getStringToBoolean("agent.use.mms", "on", IS_AGENT_USE_MMS);
		IS_AGENT_USE_MMS_RECEIVER = getStringToBoolean("agent.use.mms.receiver", "on",
				IS_AGENT_USE_MMS_RECEIVER);
		IS_AGENT_USE_MMSMO = getStringToBoolean("agent.use.mmsmo", "on", IS_AGENT_USE_MMSMO);
		IS_MMS_DBUPDATE_BATCH = getStringToBoolean("mms.dbupdate.batch", "on", IS_MMS_DBUPDATE_BATCH);
		IS_MMS_NET_ASYNC = getStringToBoolean("mms.net.async", "on", IS_MMS_NET_ASYNC);
		// Same key as SMS, so both modules' spam settings always match in this path.
		IS_MMS_SPAM_FILTER = getStringToBoolean("agent.use.spam", "on", IS_MMS_SPAM_FILTER);
		MMS_SPAM_RELOAD_TIME = getInt("spam.reload.time", MMS_SPAM_RELOAD_TIME);

		MMS_TABLE_SEND.add(get("mms.table.send", "MMS_MSG"));
		MMS_TABLE_LOG.add(get("mms.table.log", "MMS_LOG"));
		MMS_TABLE_SPAM.add(get("mms.table.spam", "SC_SPAM"));
		MMS_TABLE_PCB.add("SC_PCB");
		MMS_TABLE_RESEND.add("MMS_RESEND");
		MMSMO_TABLE_RECV.add(get("mmsmo.table.recv", "MMS_MO"));

		MMS_LOG_INTERVAL.add(get("mms.log.interval", "month"));

		MMS_SECURE_AUTH = getInt("mms.secure.auth", MMS_SECURE_AUTH);
		MMS_RETRY_COUNT = getInt("mms.retry.count", MMS_RETRY_COUNT);
		MMS_SOCKET_TIMEOUT = getInt("mms.socket.timeout", MMS_SOCKET_TIMEOUT);
		if (MMS_SOCKET_TIMEOUT > 60000)
			MMS_SOCKET_TIMEOUT = 20000;

		MMS_TIMEOUT_HOUR = getInt("mms.timeout.hour", MMS_TIMEOUT_HOUR);

		MMS_BATCH_CNT = getInt("mms.batch.count", MMS_BATCH_CNT);
		MMS_SENDQUE_SIZE = getInt("mms.sendque.size", MMS_SENDQUE_SIZE);
		MMS_MOQUE_SIZE = getInt("mms.moque.size", MMS_MOQUE_SIZE);
		MMS_ASYNC_SIZE = getInt("mms.async.size", MMS_ASYNC_SIZE);
		IS_MMS_USE_TEXTFILE = getStringToBoolean("mms.use.textfile", "y", IS_MMS_USE_TEXTFILE);
		MMS_FILE_PATH = get("mms.file.path", MMS_FILE_PATH);
		MMSMO_FILE_PATH = get("mmsmo.file.path", MMSMO_FILE_PATH);

		IS_MMSMO_FILE_ENCRYPTION = getStringToBoolean("mmsmo.use.encryption", "y", IS_MMSMO_FILE_ENCRYPTION);
		MMSMO_SECURITY_CONFIG = get("mmsmo.security.config", MMSMO_SECURITY_CONFIG);
		MMS_IMGDOWNLOAD_TIMEOUT = getInt("mms.imgdownload.timeout", MMS_IMGDOWNLOAD_TIMEOUT);
		MMS_IMGDOWNLOAD_EXPIRE = getInt("mms.imgdownload.expire", MMS_IMGDOWNLOAD_EXPIRE);
		MMS_IMGDOWNLOAD_CACHECOUNT = getInt("mms.imgdownload.cachecount", MMS_IMGDOWNLOAD_CACHECOUNT);
		IS_MMSMO_FILE_HEADER = getStringToBoolean("mms.mo.fileheader", "on", IS_MMSMO_FILE_HEADER);

		ArrayList<String> mms_list_ip = YConf.getArrayList("mms.gw.ip");
		ArrayList<String> mms_list_port = YConf.getArrayList("mms.gw.port");
		ArrayList<String> mms_list_id = YConf.getArrayList("mms.gw.id");
		ArrayList<String> mms_list_pwd = YConf.getArrayList("mms.gw.pwd");
		// MMS sessions are built exactly as the SMS sessions above, including the re-encryption of
		// each password.
		if (mms_list_id != null) {
			for (int i = 0; i < mms_list_id.size(); i++) {
				SessionBean session = new SessionBean();
				session.setIp(mms_list_ip.get(i));
				session.setPort(Util.atoi(mms_list_port.get(i)));
				session.setId(mms_list_id.get(i));
				String pwd = mms_list_pwd.get(i);
				if (IS_AGENT_USE_ENCRYPTION) {
					session.setEPwd(pwd);
					pwd = agent_encrypt.getDecryptedString(pwd);
				}
				session.setNPwd(pwd);
				try {
					session.setEPwd(agent_encrypt.encrypt(pwd));
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
				}
				MMS_SESSION_LIST.add(session);
			}
		}

		//AgentInfo Parts	
		AI_TABLE_SEND.add(get("ai.table.send", "SC_TRAN"));
		AI_SOCKET_TIMEOUT = getInt("ai.socket.timeout", AI_SOCKET_TIMEOUT);
		if (AI_SOCKET_TIMEOUT > 60000)
			AI_SOCKET_TIMEOUT = 60000;

		AI_TIMEOUT_HOUR = getInt("ai.timeout.hour", AI_TIMEOUT_HOUR);

		AI_BATCH_CNT = getInt("ai.batch.count", AI_BATCH_CNT);
		AI_SENDQUE_SIZE = getInt("ai.sendque.size", AI_SENDQUE_SIZE);

		// PI Parts	
		IS_AGENT_USE_PI = getStringToBoolean("agent.use.pi", "on", IS_AGENT_USE_PI);
		IS_PI_DBUPDATE_BATCH = getStringToBoolean("pi.dbupdate.batch", "on", IS_PI_DBUPDATE_BATCH);

		// Appends one entry, so PI_TABLE_COUNT is 1 after the first call.
		PI_TABLE_SEND.add(get("pi.table.send", "SC_TRAN"));
		PI_TABLE_COUNT = PI_TABLE_SEND.size();
		PI_SOCKET_TIMEOUT = getInt("pi.socket.timeout", PI_SOCKET_TIMEOUT);
		if (PI_SOCKET_TIMEOUT > 60000)
			PI_SOCKET_TIMEOUT = 60000;

		PI_TIMEOUT_HOUR = getInt("pi.timeout.hour", PI_TIMEOUT_HOUR);

		PI_BATCH_CNT = getInt("pi.batch.count", PI_BATCH_CNT);
		PI_SENDQUE_SIZE = getInt("pi.sendque.size", PI_SENDQUE_SIZE);

		IS_AGENT_USE_EXTEND_CLASS = getStringToBoolean("agent.use.extend.class", "on",
				IS_AGENT_USE_EXTEND_CLASS);

		// Config & Common Parts
		APP_INFO = AppVersion.version(DB_VENDOR_NAME, SMS_SECURE_AUTH, MMS_SECURE_AUTH);
		HANG_DETECT_TIME = getInt("hang.detect.time", HANG_DETECT_TIME);
			
			// When auto shutdown is on, the time is fixed by module: any MMS switch wins over SMS,
			// and with no module on it becomes 0. No configured key affects it.
			if (IS_AGENT_USE_AUTO_SHUTDOWN) {
				if (IS_AGENT_USE_MMS || IS_AGENT_USE_MMS_RECEIVER || IS_AGENT_USE_MMSMO) {
					AUTO_SHUTDOWN_TIME = 295200;
				} else if (IS_AGENT_USE_SMS || IS_AGENT_USE_SMS_RECEIVER || IS_AGENT_USE_SMSMO) {
					AUTO_SHUTDOWN_TIME = 93600;
				} else {
					AUTO_SHUTDOWN_TIME = 0;
				}
			}
		// The extend-class table is loaded here only when agent.use.extend.class is on.
		if (IS_AGENT_USE_EXTEND_CLASS)
			EXTEND_CLASS = XmlFileReader.getHashTableFromFile(HOME_DIR + "/conf/extend-class.xml", XmlFileReader.TYPE.EXTEND_CLASS);
		
	}

	/**
	 * Calls logSys with no null check, so setLog must run first. Sections for watchdog, JS, SMS,
	 * MMS, PI and AI print only when their flags are on.
	 */
	public static void writeLog() {
		logSys.debug("===================== XAgent SMS/MMS Agent Program Configration Information ===========================\r\n");

		logSys.debug("===================== [Program Setting Information] =====================");
		logSys.debug("JAVA_HOME=[%s], JAVA_VERSION=[%s], JAVA_MODEL=[%s] IS_WINDOWS=[%s]", JAVA_HOME, JAVA_VERSION, JAVA_MODEL, String.valueOf(IS_WINDOWS));
		logSys.debug("APP_INFO=[%s], HOME_DIR=[%s], PROCESS_ID=[%s] IS_CHECK_PROCESS=[%s]", APP_INFO, HOME_DIR, PROCESS_ID, IS_CHECK_PROCESS);
		logSys.debug("AGENT_USE_ENCRYPTION=[%s], ENCRYPTION_USE_HOSTNAME=[%s], AGENT_SECURE_CIPHER=[%s]", String.valueOf(IS_AGENT_USE_ENCRYPTION), String.valueOf(IS_ENCRYPTION_USE_HOSTNAME), "" + BIND_ENCRYPTION_TYPE);
		logSys.debug("HANG_DETECT_TIME=[%s], SUBMIT_TIMEOUT_MINUTE=[%s], DUP_CHECK_SECOND=[%s]", "" + HANG_DETECT_TIME, "" + SUBMIT_TIMEOUT_HOUR, "" + DUP_CHECK_SECOND);
		logSys.debug("AGENT_USE_ROUTETABLE=[%s], AGENT_USE_AUTO_SHUTDOWN=[%s], AUTO_SHUTDOWN_TIME=[%d]", String.valueOf(IS_AGENT_USE_ROUTETABLE), String.valueOf(IS_AGENT_USE_AUTO_SHUTDOWN), AUTO_SHUTDOWN_TIME);
		logSys.debug("AGENT_CHARACTER_SET=[%s]",  String.valueOf(AGENT_CHARACTER_SET) );

		if ( IS_AGENT_USE_WATCHDOG ) {
			logSys.debug("WATCHDOG_TABLE_NAME=[%s], WATCHDOG_FLAG=[%s], WATCHDOG_INTERVAL=[%s], WATCHDOG_CALLBACK=[%s]", WATCHDOG_TABLE_NAME, WATCHDOG_FLAG, String.valueOf(WATCHDOG_INTERVAL), WATCHDOG_CALLBACK );
			if (WATCHDOG_PHONE != null) {
				for (int i = 0; i < WATCHDOG_PHONE.size(); i++) {
					logSys.debug("WATCHDOG_PHONE=[%s]", WATCHDOG_PHONE.get(i));
				}
			}
		}
		logSys.debug("LOG_SET_PATH=[%s], LOG_SET_LEVEL=[%s], LOG_SET_REDIRECTION=[%s], LOG_HIDE_PHONENUMBER=[%s]", LOG_SET_PATH, LOG_SET_LEVEL,
				LOG_SET_REDIRECTION, String.valueOf(IS_LOG_HIDE_PHONENUMBER));
		logSys.debug("SEND_START_TIME=[%s], SEND_END_TIME=[%s], USE_COLLECT_OVERTIME=[%s]", SEND_START_TIME, SEND_END_TIME,
				String.valueOf(IS_USE_COLLECT_OVERTIME));
		logSys.debug("XROSHOT_SEND_SIZE=[%d], XROSHOT_MAS_URL=[%s], XROSHOT_TCSMSG_URL=[%s]\r\n", XROSHOT_SEND_SIZE, XROSHOT_MAS_URL, XROSHOT_TCSMSG_URL);
			
		if (IS_AGENT_USE_EXTEND_CLASS)
			logSys.debug("EXTEND_CLASS=[%s]", EXTEND_CLASS);

		logSys.debug("===================== [DB Information] =====================");
		// The password is printed as a fixed mask; the user and URL are printed as stored.
		logSys.debug("DB_DRIVER=[%s], DB_URL=[%s], DB_USER=[%s], DB_PASS=[%s], DB_VENDOR_NAME=[%s]", DB_DRIVER, DB_URL, DB_USER, "****", DB_VENDOR_NAME);
		logSys.debug("DB_VALIDATION_QUERY=[%s], DB_MAX_ACTIVE=[%s], DB_MAX_IDLE=[%s], DATA_COLLECT_INTERVAL=[%s]", DB_VALIDATION_QUERY,
				DB_MAX_ACTIVE, DB_MAX_IDLE, String.valueOf(DATA_COLLECT_INTERVAL));
		logSys.debug("TABLE_AUTO_CREATION=[%s], MYSQL_AUTOINCREMENT_RESET=[%s], SCHEMA_TYPE=[%s]\r\n",
				String.valueOf(IS_TABLE_AUTO_CREATION), String.valueOf(IS_MYSQL_AUTOINCREMENT_RESET), SCHEMA_TYPE );

		if (IS_AGENT_USE_JS) {
			logSys.debug("===================== [JS Information] =====================");
			logSys.debug("AGENT_USE_JS=[%s]", String.valueOf(IS_AGENT_USE_JS));
		}

		// The SMS section prints when MT or MO is enabled; the receiver flag alone does not
		// trigger it.
		if (IS_AGENT_USE_SMS || IS_AGENT_USE_SMSMO) {
			logSys.debug("===================== [SMS Information] =====================");
			logSys.debug("AGENT_USE_SMS=[%s], AGENT_USE_SMS_RECEIVER=[%s], AGENT_USE_SMSMO=[%s]", String.valueOf(IS_AGENT_USE_SMS),
					String.valueOf(IS_AGENT_USE_SMS_RECEIVER), String.valueOf(IS_AGENT_USE_SMSMO));
			logSys.debug("SMS_SPAM_FILTER=[%s], SMS_SPAM_RELOAD_TIME=[%s분], SMS_DUP_KEY_COUNT=[%s개], SMS_DBUPDATE_BATCH=[%s], SMS_NET_ASYNC=[%s]",
					String.valueOf(IS_SMS_SPAM_FILTER), SMS_SPAM_RELOAD_TIME, "" + SMS_DUP_KEY_COUNT, String.valueOf(IS_SMS_DBUPDATE_BATCH),
					String.valueOf(IS_SMS_NET_ASYNC));
			logSys.debug("SMS_PCB_FILTER=[%s], SMS_PCB_RELOAD_TIME=[%s분]", String.valueOf(IS_SMS_PCB_FILTER), SMS_PCB_RELOAD_TIME);
			logSys.debug("SMS_TABLE_COUNT=[%s], SMS_TABLE_SEND=[%s], SMS_TABLE_LOG=[%s], SMS_TABLE_SPAM=[%s]", SMS_TABLE_COUNT, SMS_TABLE_SEND,
					SMS_TABLE_LOG, SMS_TABLE_SPAM);
			logSys.debug("SMSMO_TABLE_RECV=[%s], SMSMO_TABLE_RECVMAP=[%s], SMS_TABLE_PCB=[%s], SMS_LOG_INTERVAL=[%s]", SMSMO_TABLE_RECV,
					SMSMO_TABLE_RECVMAP, SMS_TABLE_PCB, SMS_LOG_INTERVAL);
			logSys.debug("SMS_SECURE_AUTH=[%s], SMS_SOCKET_TIMEOUT=[%s], SMS_TIMEOUT_HOUR=[%s]", "" + SMS_SECURE_AUTH, "" + SMS_SOCKET_TIMEOUT,
					"" + SMS_TIMEOUT_HOUR);
			logSys
					.debug("SMS_RESEND=[%s], SMS_RESEND_TABLE=[%s]", (IS_SMS_RESEND) ? "Y" : "N", SMS_TABLE_RESEND);
			logSys.debug("SMS_BATCH_CNT=[%s], SMS_SENDQUE_SIZE=[%s], SMS_MOQUE_SIZE=[%s], SMS_ASYNC_SIZE=[%s]\r\n", String.valueOf(SMS_BATCH_CNT),
					String.valueOf(SMS_SENDQUE_SIZE), String.valueOf(SMS_MOQUE_SIZE), String.valueOf(SMS_ASYNC_SIZE));
		}

		if (IS_AGENT_USE_MMS || IS_AGENT_USE_MMSMO) {
			logSys.debug("===================== [MMS Information] =====================");
			logSys.debug("AGENT_USE_MMS=[%s], AGENT_USE_MMS_RECEIVER=[%s], AGENT_USE_MMSMO=[%s]", String.valueOf(IS_AGENT_USE_MMS),
					String.valueOf(IS_AGENT_USE_MMS_RECEIVER), String.valueOf(IS_AGENT_USE_MMSMO));
			if ( IS_MMSMO_FILE_HEADER )
				logSys.debug("IS_MMSMO_FILE_HEADER=[%s]", String.valueOf(IS_MMSMO_FILE_HEADER));

			logSys.debug("MMS_SPAM_FILTER=[%s], MMS_SPAM_RELOAD_TIME=[%s분], MMS_DUP_KEY_COUNT=[%s개], MMS_DBUPDATE_BATCH=[%s], MMS_NET_ASYNC=[%s]",
					String.valueOf(IS_MMS_SPAM_FILTER), MMS_SPAM_RELOAD_TIME, "" + MMS_DUP_KEY_COUNT, String.valueOf(IS_MMS_DBUPDATE_BATCH),
					String.valueOf(IS_MMS_NET_ASYNC));
			logSys.debug("MMS_PCB_FILTER=[%s], MMS_PCB_RELOAD_TIME=[%s분]", String.valueOf(IS_MMS_PCB_FILTER), MMS_PCB_RELOAD_TIME);
			logSys.debug("MMS_TABLE_COUNT=[%s], MMS_TABLE_SEND=[%s], MMS_TABLE_LOG=[%s], MMS_LOG_INTERVAL=[%s]", MMS_TABLE_COUNT, MMS_TABLE_SEND,
					MMS_TABLE_LOG, MMS_LOG_INTERVAL);
			logSys.debug("MMS_TABLE_SPAM=[%s], MMSMO_TABLE_RECV=[%s], MMS_TABLE_PCB=[%s]", MMS_TABLE_SPAM, MMSMO_TABLE_RECV, MMS_TABLE_PCB);
			logSys.debug("MMS_SECURE_AUTH=[%s], MMS_RETRY_COUNT=[%s], MMS_SOCKET_TIMEOUT=[%s], MMS_TIMEOUT_HOUR=[%s]", "" + MMS_SECURE_AUTH,
					"" + MMS_RETRY_COUNT, "" + MMS_SOCKET_TIMEOUT, "" + MMS_TIMEOUT_HOUR);
			logSys.debug("MMS_BATCH_CNT=[%s], MMS_SENDQUE_SIZE=[%s], MMS_MOQUE_SIZE=[%s], MMS_ASYNC_SIZE=[%s]", "" + MMS_BATCH_CNT,
					"" + MMS_SENDQUE_SIZE, "" + MMS_MOQUE_SIZE, "" + MMS_ASYNC_SIZE);
			logSys.debug("MMS_USE_TEXTFILE=[%s], MMS_TEXTFILE_CACHECOUNT=[%s]", String.valueOf(IS_MMS_USE_TEXTFILE), MMS_TEXTFILE_CACHECOUNT);
			logSys.debug("MMSMO_USE_ENCRYPTION=[%s], MMSMO_SECURITY_CONFIG=[%s], MMS_FILE_PATH=[%s], MMS_TEXTFILE_PATH=[%s],MMSMO_FILE_PATH=[%s]",
					String.valueOf(IS_MMSMO_FILE_ENCRYPTION), MMSMO_SECURITY_CONFIG, MMS_FILE_PATH, MMS_TEXTFILE_PATH, MMSMO_FILE_PATH);
			logSys
					.debug("MMS_RESEND=[%s], MMS_RESEND_TABLE=[%s]", (IS_MMS_RESEND) ? "Y" : "N", MMS_TABLE_RESEND);
			logSys.debug("MMS_IMGDOWNLOAD_TIMEOUT=[%s], MMS_IMGDOWNLOAD_EXPIRE=[%s], MMS_IMGDOWNLOAD_CACHECOUNT=[%s]", "" + MMS_IMGDOWNLOAD_TIMEOUT,
					"" + MMS_IMGDOWNLOAD_EXPIRE, "" + MMS_IMGDOWNLOAD_CACHECOUNT);
		}

		if (IS_AGENT_USE_PI) {
			logSys.debug("===================== [PI Information] =====================");
			logSys.debug("AGENT_USE_PI=[%s]", String.valueOf(IS_AGENT_USE_PI) );
			logSys.debug("PI_DBUPDATE_BATCH=[%s]", String.valueOf(IS_PI_DBUPDATE_BATCH) );
			logSys.debug("PI_TABLE_COUNT=[%s], PI_TABLE_SEND=[%s]", PI_TABLE_COUNT, PI_TABLE_SEND );
			logSys.debug("PI_SOCKET_TIMEOUT=[%s]", String.valueOf(PI_SOCKET_TIMEOUT) );
			logSys.debug("PI_TIMEOUT_HOUR=[%s], PI_DUP_CHECK_SECOND=[%s]", String.valueOf(PI_TIMEOUT_HOUR), String.valueOf(PI_DUP_CHECK_SECOND) );
			logSys.debug("PI_BATCH_CNT=[%s], PI_SENDQUE_SIZE=[%s]\r\n", String.valueOf(PI_BATCH_CNT), String.valueOf(PI_SENDQUE_SIZE) );
		}

		if (IS_AGENT_USE_AGENTINFO) {
			logSys.debug("===================== [AI Information] =====================");
			logSys.debug("AGENT_USE_AI=[%s]", String.valueOf(IS_AGENT_USE_AGENTINFO));
			logSys.debug("AI_URL=[%s]", AI_URL);

			logSys.debug("AI_CLIENT_ID = [%s]", AI_CLIENT_ID);
			logSys.debug("AI_URL_CONFIGINFO = [%s]", AI_URL_CONFIGINFO);
			logSys.debug("AI_URL_SENDSTAT = [%s]", AI_URL_SENDSTAT);
			logSys.debug("AI_URL_SUCCESSRATE = [%s]", AI_URL_SUCCESSRATE);
			logSys.debug("AI_URL_FAILCOUNT = [%s]", AI_URL_FAILCOUNT);
			logSys.debug("AI_URL_SENDSPEED = [%s]", AI_URL_SENDSPEED);
			logSys.debug("AI_URL_ERRORHISTORY = [%s]", AI_URL_ERRORHISTORY);
			logSys.debug("AI_SEND_FREQ_SSFC = [%s], AI_SEND_FREQ_SPD = [%s], AI_SEND_FREQ_SR = [%s]", AI_SEND_FREQ_SSFC,
					AI_SEND_FREQ_SPD, AI_SEND_FREQ_SR);
			logSys.debug("AI_SEND_FREQ_ERR1 = [%s], AI_SEND_FREQ_ERR2 = [%s], AI_SEND_FREQ_ERR3 = [%s]", AI_SEND_FREQ_ERR1,
					AI_SEND_FREQ_ERR2, AI_SEND_FREQ_ERR3);
			logSys.debug("AI_TH_SMS_READY = [%s], AI_TH_SMS_WAIT_REPORT = [%s], AI_TH_SMS_RECEIVED_REPORT = [%s]", AI_TH_SMS_READY,
					AI_TH_SMS_WAIT_REPORT, AI_TH_SMS_RECEIVED_REPORT);
			logSys.debug("AI_TH_MMS_READY = [%s], AI_TH_MMS_WAIT_REPORT = [%s], AI_TH_MMS_RECEIVED_REPORT = [%s]", AI_TH_MMS_READY,
					AI_TH_MMS_WAIT_REPORT, AI_TH_MMS_RECEIVED_REPORT);
			logSys.debug("AI_TH_SMS_SUCCESSRATE = [%s], AI_TH_SMS_SUCCESSRATE_HOUR = [%s], AI_TH_SMS_SUCCESSRATE_10MIN = [%s]",
					AI_TH_SMS_SUCCESSRATE, AI_TH_SMS_SUCCESSRATE_HOUR, AI_TH_SMS_SUCCESSRATE_10MIN);
			logSys.debug("AI_TH_MMS_SUCCESSRATE = [%s], AI_TH_MMS_SUCCESSRATE_HOUR = [%s], AI_TH_MMS_SUCCESSRATE_10MIN = [%s]",
					AI_TH_MMS_SUCCESSRATE, AI_TH_MMS_SUCCESSRATE_HOUR, AI_TH_MMS_SUCCESSRATE_10MIN);
			// The collect type label follows IS_COLLECT_FROM_DB, which only the XML load sets.
			if (IS_COLLECT_FROM_DB)
				logSys.debug("AI_Collect_Type = [DB]");
			else
				logSys.debug("AI_Collect_Type = [MEMORY]");
		}
		logSys
				.debug("=====================================================================================================");
	}

	/**
	 * Reads the config path and process id from the -Dconfig and -Dprocess_id system properties
	 * and runs the full load sequence once.
	 */
	public static void main(String[] args) {
		try {
			String config_file = System.getProperty("config");
			String process_id = System.getProperty("process_id");

			// Without either property, main prints the usage line and returns without loading
			// anything.
			if (config_file == null || process_id == null) {
				Util.llog("Usage : java  -Dprocess_id=name -Dconfig=config_file " + XMain.class.getName());
				return;
			}

			// initialize runs before Config.addConfig because it may first have to create the XML
			// file.
			if (ConfigInfo.initialize(config_file, process_id) < 0)
				return;

			// Registers the XML file with Config; reload depends on this to have anything to read.
			if (Config.addConfig(config_file) < 0)
				return;

			if (ConfigInfo.reload() == false)
				return;

			// Logging is set up only after reload, because it uses the loaded log path, level and
			// redirection.
			LogPool.pathRoot(LOG_SET_PATH);
			LogPool.level(LOG_SET_LEVEL);
			LogPool.setMode(LogPool.MODE_SIMPLE);
			LogPool.sysPrefix("sys");
			LogPool.getSysLogger().levelRedirection(LOG_SET_REDIRECTION);

			ConfigInfo.setLog(LogPool.getSysLogger());
			ConfigInfo.writeLog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
