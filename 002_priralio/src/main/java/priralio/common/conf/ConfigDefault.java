/*
 * Holds the built-in default for every agent setting as a public static field. The settings cover
 * SMS and MMS switches, table names, timeouts and status codes, two parallel database blocks
 * (plain and WT_ prefixed), encryption, logging, the send window, the watchdog, web template
 * tables, and agent-info endpoints with alert thresholds. Nothing in the class reads or combines
 * these values; other code refers to them by name. All but two fields are final with literal
 * values, so Java inlines them into the classes that use them, and a changed default takes effect
 * only after those classes are recompiled.
 */
package priralio.common.conf;

/*******************************************************************************
Configuration Parameter Defined
********************************************************************************/

public class ConfigDefault {
    // For SMS
    public static final boolean IS_AGENT_USE_SMS = false;
    public static final boolean IS_AGENT_USE_SMS_RECEIVER = false;
    public static final boolean IS_AGENT_USE_SMSMO = false;

    /**
     * Spam, PCB and resend handling for SMS default to off, as do the three agent switches above.
     */
    public static final boolean IS_SMS_SPAM_FILTER = false;
    public static final boolean IS_SMS_PCB_FILTER = false;
    public static final boolean IS_SMS_RESEND = false;

    public static final int SMS_TABLE_COUNT = 1;
    
    /**
     * SMS_TABLE_SPAM and SMS_TABLE_PCB hold the same names as MMS_TABLE_SPAM and MMS_TABLE_PCB, so
     * by default both channels name one shared spam table and one shared PCB table.
     */
    public static final String SMS_TABLE_SEND    = "SC_TRAN";
    public static final String SMS_TABLE_LOG     = "SC_LOG";
    public static final String SMS_TABLE_SPAM    = "SC_SPAM";
    public static final String SMS_TABLE_PCB     = "SC_PCB";
    public static final String SMS_TABLE_RESEND  = "SC_RESEND";
    
    public static final String SMSMO_TABLE_RECV    = "MO_TRAN";
    public static final String SMSMO_TABLE_RECVMAP = "MO_MAP";
    
    public static final String SMS_LOG_INTERVAL = "month";

    public static final int SMS_SECURE_AUTH        = 0;
    /**
     * Units differ by field: the socket timeout is 60000 ms, or 60 seconds, while the reload times
     * count seconds and SMS_TIMEOUT_HOUR counts hours.
     */
    public static final int SMS_SOCKET_TIMEOUT     = 60000; //msec
    public static final int SMS_TIMEOUT_HOUR       = 26;    //hour
    public static final int SMS_SPAM_RELOAD_TIME   = 60;    //sec
    public static final int SMS_PCB_RELOAD_TIME    = 60;    //sec
    public static final int SMS_DUP_KEY_COUNT      = 0;
    /**
     * Status codes are strings, not ints; SMS uses 0, 1 and 2 for ready, waiting for report and
     * report received, but the MMS set uses 0, 2 and 3, so a status check must use its own
     * channel's constant.
     */
    public static final String SMS_STATUS_READY    = "0";
    public static final String SMS_STATUS_WAIT_RPT = "1";
    public static final String SMS_STATUS_GET_RPT  = "2";

    // For MMS
    public static final boolean IS_AGENT_USE_MMS = false;
    public static final boolean IS_AGENT_USE_MMS_RECEIVER = false;
    public static final boolean IS_AGENT_USE_MMSMO = false;

    public static final boolean IS_MMS_SPAM_FILTER = false;
    public static final boolean IS_MMS_PCB_FILTER = false;
    public static final boolean IS_MMS_RESEND = false;

    public static final int MMS_TABLE_COUNT = 1;

    public static final String MMS_TABLE_SEND    = "MMS_MSG";
    public static final String MMS_TABLE_LOG     = "MMS_LOG";
    public static final String MMS_TABLE_SPAM    = "SC_SPAM";
    public static final String MMS_TABLE_PCB     = "SC_PCB";
    public static final String MMS_TABLE_RESEND  = "MMS_RESEND";
    
    public static final String MMSMO_TABLE_RECV    = "MMS_MO";
    
    public static final String MMS_LOG_INTERVAL = "month";
    
    public static final int MMS_SECURE_AUTH        = 0;
    /**
     * MMS alone has a retry count, 3 by default; it waits 20000 ms (20 seconds) on a socket
     * against 60 seconds for SMS, and its hour timeout is 82 against 26.
     */
    public static final int MMS_RETRY_COUNT        = 3;
    public static final int MMS_SOCKET_TIMEOUT     = 20000; //msec
    public static final int MMS_TIMEOUT_HOUR       = 82;    //hour
    public static final int MMS_SPAM_RELOAD_TIME   = 60;    //sec
    public static final int MMS_PCB_RELOAD_TIME    = 60;    //sec
    public static final int MMS_DUP_KEY_COUNT      = 0;
    public static final String MMS_STATUS_READY    = "0";
    public static final String MMS_STATUS_WAIT_RPT = "2";
    public static final String MMS_STATUS_GET_RPT  = "3";

    /**
     * Text-file mode and MO file encryption both default to off.
     */
    public static final boolean IS_MMS_USE_TEXTFILE = false;
    public static final int MMS_TEXTFILE_CACHECOUNT = 10;
    public static final String MMS_FILE_PATH     = "";
    public static final String MMS_TEXTFILE_PATH = "";
    public static final String MMSMO_FILE_PATH   = "";
    public static final boolean IS_MMSMO_FILE_ENCRYPTION = false;
    public static final String MMSMO_SECURITY_CONFIG = "";

    /**
     * Image download settings mix units: 5000 ms (5 seconds) for the timeout, days for expiry, and
     * a bare count of 100 for the cache.
     */
    public static final int MMS_IMGDOWNLOAD_TIMEOUT = 5000; //msec
    public static final int MMS_IMGDOWNLOAD_EXPIRE = 7; //day
    public static final int MMS_IMGDOWNLOAD_CACHECOUNT = 100;
    
    public static final boolean IS_MMSMO_FILE_HEADER = false;
    /**
     * An HTML anchor template whose href is the literal token ${URL}; Java does not expand it, so
     * any substitution is done by whichever code reads the constant.
     */
    public static final String MMS_URL_TAG = "<A HREF=\"${URL}\" ACCESSKEY=\"1\">[확인:연결하기]</A>";

    public static final int MMS_MULTI_CNT = 10;
    
    public static final String DB_DRIVER = "";
    public static final String DB_URL = "";
    public static final String DB_USER = "administrator";
    public static final String DB_PASS = "";
    public static final String DB_VALIDATION_QUERY  = "";
    public static final String DB_VENDOR_NAME = "";
    /**
     * The pool allows up to 40 active connections but keeps only 1 idle; driver, URL, password,
     * validation query and vendor name are empty strings, and DB_USER is the only filled-in
     * credential.
     */
    public static final int DB_MAX_ACTIVE = 40;
    public static final int DB_MAX_IDLE = 1;
    
    public static final boolean IS_TABLE_AUTO_CREATION = true;
    public static final boolean IS_MYSQL_AUTOINCREMENT_RESET = true;
    public static final String SCHEMA_TYPE = "";    
    
    /**
     * The collect interval is in milliseconds (1000 is 1 second) while DB_TIMEOUT is in seconds,
     * so the two cannot be compared without converting.
     */
    public static final int DATA_COLLECT_INTERVAL = 1000;   //msec
    public static final boolean IS_USE_COLLECT_OVERTIME = false;
    public static final int DB_TIMEOUT  = 60;  //sec

    /**
     * The WT_ block repeats the main database block field for field with the same default values;
     * changing one block leaves the other untouched.
     */
    public static final String WT_DB_DRIVER = "";
    public static final String WT_DB_URL = "";
    public static final String WT_DB_USER = "administrator";
    public static final String WT_DB_PASS = "";
    public static final String WT_DB_VALIDATION_QUERY  = "";
    public static final String WT_DB_VENDOR_NAME = "";
    public static final int WT_DB_MAX_ACTIVE = 40;
    public static final int WT_DB_MAX_IDLE = 1;
    
    public static final boolean WT_IS_TABLE_AUTO_CREATION = true;
    public static final boolean WT_IS_MYSQL_AUTOINCREMENT_RESET = true;
    public static final String WT_SCHEMA_TYPE = "";    
    
    public static final int WT_DATA_COLLECT_INTERVAL = 1000;   //msec
    public static final boolean WT_IS_USE_COLLECT_OVERTIME = false;
    public static final int WT_DB_TIMEOUT  = 60;  //sec
    public static final boolean IS_CONFIG_AUTO_RELOADING = false;
    
    /**
     * Agent encryption is the one security switch on by default; hostname-based encryption and the
     * route table stay off, and the bind encryption type is 0.
     */
    public static final boolean IS_AGENT_USE_ENCRYPTION = true;
    public static final boolean IS_ENCRYPTION_USE_HOSTNAME = false;
    public static final boolean IS_AGENT_USE_ROUTETABLE = false;

    public static final int BIND_ENCRYPTION_TYPE  = 0;

    public static final boolean IS_AGENT_USE_JS = false;    
    public static final boolean IS_CHECK_PROCESS = false;
    
    public static final String LOG_SET_PATH     = "";
    public static final String LOG_SET_LEVEL    = "INFO";
    public static final String LOG_SET_REDIRECTION = "WARN";
    public static final boolean IS_LOG_HIDE_PHONENUMBER = true;

    /**
     * Start and end of the send window are HH:mm strings on a 24-hour clock, and both default to
     * 00:00.
     */
    public static final String SEND_START_TIME = "00:00";  //24h
    public static final String SEND_END_TIME = "00:00";
    /**
     * DUP_CHECK_SECOND is in seconds (30), but HANG_DETECT_TIME is in milliseconds: 300000 ms is 5
     * minutes.
     */
    public static final int DUP_CHECK_SECOND = 30;
    public static final int SUBMIT_TIMEOUT_HOUR = 24;
    public static final int HANG_DETECT_TIME = 300000;  //msec
    public static final int AGENT_CHARACTER_SET = 1;
    public static final int AGENT_CHARACTER_SET_GLOBAL = 1;
    public static final boolean IS_AGENT_USE_AUTO_SHUTDOWN = false;
    public static final int AUTO_SHUTDOWN_TIME = 30;

    /**
     * The two remote catalog URLs use plain http and differ only in their catalog path segment.
     */
    public static final int XROSHOT_SEND_SIZE = 1;
    public static final String XROSHOT_MAS_URL = "http://rcs.xroshot.com/catalogs/MAS/recommended/0";
    public static final String XROSHOT_TCSMSG_URL = "http://rcs.xroshot.com/catalogs/FUS-TCSMSG/recommended/0";
    public static final String XROSHOT_TCSMSG_IP = "";

    /**
     * Unlike every other field, IS_AGENT_USE_EXTEND_CLASS and RULECHECKLEVEL are not final, so
     * they are read at run time rather than inlined, and any assignment changes the value every
     * reader sees.
     */
    public static boolean IS_AGENT_USE_EXTEND_CLASS = false;
    public static int RULECHECKLEVEL = 0;
    
    /**
     * RULECHECKLEVEL starts at 0, which matches neither RULECHECK_LOW (1) nor RULECHECK_HIGH (2).
     */
    public static final int RULECHECK_LOW = 1;
    public static final int RULECHECK_HIGH = 2;

    public static final boolean IS_AGENT_USE_WATCHDOG = false;
    public static final String WATCHDOG_TABLE_NAME = "SC_WATCHDOG";
    public static final String WATCHDOG_FLAG = "M_1";
    /**
     * WATCHDOG_INTERVAL is 60000 ms, or one minute; the watchdog is off by default and
     * WATCHDOG_CALLBACK is empty.
     */
    public static final int WATCHDOG_INTERVAL = 60000;  //msec
    public static final String WATCHDOG_CALLBACK = "";
    
    public static final boolean IS_AGENT_USE_WEB_TEMPLATE = false;
    /**
     * Web template table names all share the CLI_ prefix, and WT_TABLE_COUNT defaults to 1 like
     * SMS_TABLE_COUNT and MMS_TABLE_COUNT.
     */
    public static final String WT_TABLE_MASTER = "CLI_CLIENTINFO";
    public static final String WT_TABLE_CLIENTIDMAP = "CLI_CLIENTIDMAP";
    public static final String WT_TABLE_SESSION = "CLI_SESSION";
    public static final String WT_TABLE_SENDSTAT = "CLI_SENDSTATINFO";
    public static final String WT_TABLE_FAILCNT = "CLI_FAILCOUNT";
    public static final String WT_TABLE_FAILCNTALL = "CLI_FAILCOUNT_ALL";
    public static final String WT_TABLE_SUCCRATE = "CLI_SUCCESSRATE";
    public static final String WT_TABLE_SENDSPEED = "CLI_SENDSPEED";
    public static final String WT_TABLE_SENDSPEEDALL = "CLI_SENDSPEED_ALL";
    public static final String WT_TABLE_ERRHISTORY = "CLI_ERRORHISTORY";
    public static final int WT_TABLE_COUNT = 1;
    public static final String WT_WID = "";

    public static final boolean IS_AGENT_USE_AGENTINFO = false;
    /**
     * AI_URL is a host and port with no trailing slash, and each AI_URL_ path begins with a slash,
     * so plain concatenation of the two yields a single separator.
     */
    public static final String AI_URL         = "http://agentinfo.example:4000";
    public static final String AI_CLIENT_ID   = "";
    public static final String AI_URL_CONFIGINFO    = "/oapi/client/ConfigInfo.do";
    public static final String AI_URL_SENDSTAT      = "/oapi/client/SendstatInfo.do";
    public static final String AI_URL_SUCCESSRATE   = "/oapi/client/SuccessRate.do";
    public static final String AI_URL_FAILCOUNT     = "/oapi/client/FailCount.do";
    public static final String AI_URL_FAILCOUNT_ALL = "/oapi/client/FailCountAll.do";
    public static final String AI_URL_SENDSPEED     = "/oapi/client/SendSpeed.do";
    public static final String AI_URL_SENDSPEED_ALL = "/oapi/client/SendSpeedAll.do";
    public static final String AI_URL_ERRORHISTORY  = "/oapi/client/ErrorHistory.do";
    /**
     * Send frequencies and report-count thresholds are bare integers; SMS and MMS get the same
     * ready threshold (50000) and the same wait-report and received-report thresholds (10000).
     */
    public static final int AI_SEND_FREQ_SSFC = 5;
    public static final int AI_SEND_FREQ_SPD  = 30;
    public static final int AI_SEND_FREQ_SR   = 10;
    public static final int AI_SEND_FREQ_ERR1 = 1;
    public static final int AI_SEND_FREQ_ERR2 = 5;
    public static final int AI_SEND_FREQ_ERR3 = 30;
    public static final int AI_TH_SMS_READY  = 50000;
    public static final int AI_TH_SMS_WAIT_REPORT  = 10000;
    public static final int AI_TH_SMS_RECEIVED_REPORT = 10000;
    public static final int AI_TH_MMS_READY = 50000;
    public static final int AI_TH_MMS_WAIT_REPORT = 10000;
    public static final int AI_TH_MMS_RECEIVED_REPORT = 10000;
    /**
     * Every success-rate threshold is 80, whether overall, _HOUR or _10MIN, for both SMS and MMS.
     */
    public static final int AI_TH_SMS_SUCCESSRATE = 80;
    public static final int AI_TH_SMS_SUCCESSRATE_HOUR = 80;
    public static final int AI_TH_SMS_SUCCESSRATE_10MIN = 80;
    public static final int AI_TH_MMS_SUCCESSRATE = 80;
    public static final int AI_TH_MMS_SUCCESSRATE_HOUR = 80;
    public static final int AI_TH_MMS_SUCCESSRATE_10MIN = 80;

    public static final boolean IS_COLLECT_FROM_DB = false;
}
