/*
 * Holds the column-name keys used to read and write web template config rows, and the explanatory
 * texts that config.xml generation places before each item. Every WT_ value equals its constant
 * name without the WT_ prefix, except WT_AUTO_SNUTDOWN_TIME. Lookups in the maps returned by the
 * config queries are by exact string, so these uppercase values must match the column labels the
 * database returns. The COMMENTS table is keyed separately, by config.xml item names in camelCase
 * such as "logLevel", not by WT_ names. getComment is a plain read of that table, filled once in
 * the static block.
 */
package priralio.common.conf;

import java.util.Hashtable;

/**
 * 설정 키 이름
 * WT_* : web template DB 의 설정 컬럼 이름 (ai.get_config_settings / ai.get_config_sessions 결과의 map key,
 *        ConfigInfoSender 가 저장할 때 넘기는 map key). 값은 컬럼 이름 그대로 (대문자).
 * getComment() : config.xml 을 만들 때 (ConfigMaker) 각 항목 앞에 붙는 주석.
 */
public class ConfigDefine {
	// 마스터 테이블 (CLI_CLIENTINFO) 공통 설정
	public static final String WT_WID	= "WID";
	/**
	 * CLIENTID and UPDATE_DATE are also the keys SuccessRateSender puts in the rows it saves.
	 */
	public static final String WT_CLIENTID	= "CLIENTID";
	public static final String WT_UPDATE_DATE	= "UPDATE_DATE";
	public static final String WT_IS_CHANGED	= "IS_CHANGED";
	public static final String WT_APP_INFO	= "APP_INFO";
	public static final String WT_SERVICE_NAME	= "SERVICE_NAME";
	public static final String WT_JAVA_HOME	= "JAVA_HOME";
	public static final String WT_JAVA_VERSION	= "JAVA_VERSION";
	public static final String WT_JAVA_MODEL	= "JAVA_MODEL";

	// agentinfo
	public static final String WT_IS_AGENT_USE_AGENTINFO	= "IS_AGENT_USE_AGENTINFO";
	/**
	 * These keys carry the settings used by the agentinfo senders, such as server URL, send
	 * frequencies and collect type.
	 */
	public static final String WT_AI_URL	= "AI_URL";
	public static final String WT_AI_FREQ_SSFC	= "AI_FREQ_SSFC";
	public static final String WT_AI_FREQ_SPEED	= "AI_FREQ_SPEED";
	public static final String WT_AI_FREQ_SUCC	= "AI_FREQ_SUCC";
	public static final String WT_AI_COLLECT_TYPE	= "AI_COLLECT_TYPE";

	// watchdog
	public static final String WT_IS_AGENT_USE_WATCHDOG	= "IS_AGENT_USE_WATCHDOG";
	public static final String WT_WATCHDOG_TABLE	= "WATCHDOG_TABLE";
	public static final String WT_WATCHDOG_FLAG	= "WATCHDOG_FLAG";
	public static final String WT_WATCHDOG_INTERVAL	= "WATCHDOG_INTERVAL";

	// common
	public static final String WT_DUP_CHECK_SECOND	= "DUP_CHECK_SECOND";
	public static final String WT_LOG_LEVEL	= "LOG_LEVEL";
	public static final String WT_LOG_PATH	= "LOG_PATH";
	public static final String WT_LOG_REDIRECTION	= "LOG_REDIRECTION";
	public static final String WT_RULE_CHECK	= "RULE_CHECK";
	public static final String WT_PREPAYMENT	= "PREPAYMENT";
	public static final String WT_CHARACTER_SET	= "CHARACTER_SET";
	public static final String WT_HIDE_PHONE_NUMBER	= "HIDE_PHONE_NUMBER";
	public static final String WT_PWD_ENCRYPTION	= "PWD_ENCRYPTION";
	public static final String WT_PWD_ENCRYPT_HOSTNAME	= "PWD_ENCRYPT_HOSTNAME";
	public static final String WT_SUBMIT_TIMEOUT	= "SUBMIT_TIMEOUT";
	public static final String WT_IS_AGENT_USE_ROUTE_TABLE	= "IS_AGENT_USE_ROUTE_TABLE";
	public static final String WT_BIND_ENCRYPTION	= "BIND_ENCRYPTION";
	public static final String WT_AUTO_SHUTDOWN	= "AUTO_SHUTDOWN";
	public static final String WT_AUTO_SNUTDOWN_TIME	= "AUTO_SHUTDOWN_TIME";	// 이름의 오타(SNUTDOWN)는 호출부 그대로, 값은 바른 컬럼명
	public static final String WT_SEND_TIMES	= "SEND_TIMES";

	// database
	public static final String WT_DB_DRIVER	= "DB_DRIVER";
	public static final String WT_DB_URL	= "DB_URL";
	public static final String WT_DB_ID	= "DB_ID";
	/**
	 * This column holds a DB password as stored, which may be in the encrypted form when password
	 * encryption is on.
	 */
	public static final String WT_DB_PW	= "DB_PW";
	public static final String WT_DB_AUTOCREATION	= "DB_AUTOCREATION";
	public static final String WT_DB_VALIDATION_QUERY	= "DB_VALIDATION_QUERY";
	public static final String WT_DB_MAX_ACTIVE	= "DB_MAX_ACTIVE";
	public static final String WT_DB_MAX_IDLE	= "DB_MAX_IDLE";
	public static final String WT_DB_MYSQL_AUTOINCREMENT	= "DB_MYSQL_AUTOINCREMENT";
	public static final String WT_DB_SCHEMA_TYPE	= "DB_SCHEMA_TYPE";
	public static final String WT_DB_COLLECT_INTERVAL	= "DB_COLLECT_INTERVAL";

	// 서비스별 (sms / mms) 설정
	public static final String WT_SERVICE_TYPE	= "SERVICE_TYPE";
	/**
	 * From here on, keys come from rows kept per service, so the same key can hold different
	 * values for sms and mms.
	 */
	public static final String WT_IS_AGENT_USE_MT	= "IS_AGENT_USE_MT";
	public static final String WT_IS_AGENT_USE_MO	= "IS_AGENT_USE_MO";
	public static final String WT_MAIN_ID	= "MAIN_ID";
	public static final String WT_SESSION_LIST	= "SESSION_LIST";
	public static final String WT_SERVICE_TABLE_SEND	= "SERVICE_TABLE_SEND";
	public static final String WT_SERVICE_TABLE_LOG	= "SERVICE_TABLE_LOG";
	public static final String WT_SERVICE_TABLE_MO	= "SERVICE_TABLE_MO";
	public static final String WT_LOG_TABLE_INTERVAL	= "LOG_TABLE_INTERVAL";
	public static final String WT_DUP_KEY_COUNT	= "DUP_KEY_COUNT";
	public static final String WT_SPAM_FILTER	= "SPAM_FILTER";
	public static final String WT_SPAM_RELOAD_TIME	= "SPAM_RELOAD_TIME";
	public static final String WT_DB_TABLE_SPAM	= "DB_TABLE_SPAM";
	public static final String WT_PCB_FILTER	= "PCB_FILTER";
	public static final String WT_PCB_RELOAD_TIME	= "PCB_RELOAD_TIME";
	public static final String WT_DB_TABLE_PCB	= "DB_TABLE_PCB";
	public static final String WT_ENCRYPT_PROTOCOL	= "ENCRYPT_PROTOCOL";
	public static final String WT_SOCKET_TIMEOUT	= "SOCKET_TIMEOUT";
	public static final String WT_EXPIRE_TIME	= "EXPIRE_TIME";

	// mms 전용
	public static final String WT_TEXT_FILE	= "TEXT_FILE";
	/**
	 * These keys only apply to MMS rows and are not expected in SMS rows.
	 */
	public static final String WT_TEXT_FILE_CACHE_CNT	= "TEXT_FILE_CACHE_CNT";
	public static final String WT_FILE_PATH	= "FILE_PATH";
	public static final String WT_FILE_PATH_TEXT	= "FILE_PATH_TEXT";
	public static final String WT_IMG_TIMEOUT	= "IMG_TIMEOUT";
	public static final String WT_IMG_EXPIRE	= "IMG_EXPIRE";
	public static final String WT_IMG_CACHE_CNT	= "IMG_CACHE_CNT";
	public static final String WT_FILE_PATH_MO	= "FILE_PATH_MO";
	public static final String WT_FILE_ENCRYPTION_MO	= "FILE_ENCRYPTION_MO";
	public static final String WT_SECURITY_CONFIG_MO	= "SECURITY_CONFIG_MO";
	public static final String WT_FILE_HEADER_MO	= "FILE_HEADER_MO";
	// config.xml 항목 이름 -> 주석 (XML 주석 안에는 "--" 를 쓰지 않는다)
	static final Hashtable<String, String> COMMENTS = new Hashtable<String, String>();
	static {
		// Every text starts and ends with a space, keeping it apart from the comment markers
		// around it; none may contain "--", since that is not allowed inside an XML comment.
		COMMENTS.put("clientID",		" client ID : agentinfo 서버가 정해 준다. (비워 두면 서버에서 받아 채움) ");
		COMMENTS.put("frequency",		" frequency : agentinfo 전송 주기 (분) SendStateFailCount / SendSpeed / SuccessRate ");
		// The numeric codes in these texts are shown to users editing config.xml, so a text must
		// change together with the code values it names.
		COMMENTS.put("collectType",		" collectType : 통계 수집 방식 1 = DB 조회, 2 = agent 내부 큐 ");
		COMMENTS.put("threshold",		" threshold : 상태 경고 기준값 (대기건수, 리포트 대기건수, 성공률 %) ");
		COMMENTS.put("logType",			" logType : 로그 테이블 방식 month = 월별 분리 (LOG_yyyyMM), 그 외 = 단일 테이블 ");
		COMMENTS.put("logLevel",		" logLevel : 로그 레벨 DEBUG, INFO, WARN, ERROR ");
		COMMENTS.put("logPath",			" logPath : 로그 디렉토리 (기본 HOME/log) ");
		COMMENTS.put("rulecheck",		" rulecheck : 메시지 규칙 검사 0 = 안함, 1 = 낮음, 2 = 높음 ");
		COMMENTS.put("prepayment",		" prepayment : 선불(JS) 모드 Y/N ");
		// This is the longest text, listing every supported conversion code; a new code means
		// extending this line.
		COMMENTS.put("characterSet",	" characterSet : 메시지 문자셋 변환 1 = 변환없음, 2 = KSC5601 > 8859_1, 3 = ISO8859_1 > EUC_KR, 4 = ASCII > KOR, 5 = UTF-8, 6 = ISO8859_1 > UTF-8, 7 = CP1252 > UTF-8, 8 = UTF-16BE ");
		COMMENTS.put("dupSecond",		" dupSecond : 같은 번호, 같은 메시지 중복 검사 시간 (초) 0 = 검사 안함 ");
		COMMENTS.put("hidePhoneNumber",	" hidePhoneNumber : 로그의 전화번호 가운데 자리를 * 로 가림 Y/N ");
		COMMENTS.put("pwdEncryption",	" pwdEncryption : DB 및 세션 비밀번호 암호화 저장 Y/N ");
		COMMENTS.put("submitTimeout",	" submitTimeout : 전송 후 결과를 기다리는 최대 시간 (시간) ");
		// The day codes run from 1 for Sunday to 7 for Saturday, with 0 as the default rule.
		COMMENTS.put("sendTime",		" sendTime : 발송 허용 시간 (HH:mm) dayOfWeek 0 = 기본, 1 = 일요일 ... 7 = 토요일, 00:00 ~ 00:00 = 하루 종일 ");
	}

	/**
	 * config.xml 항목의 주석
	 * @param key : 항목 이름 (예: "logLevel")
	 * @return 주석 (부르는 쪽은 COMMENTS 에 있는 항목 이름만 넘긴다)
	 */
	public static String getComment(String key) {
		// Returns null for a name not in COMMENTS; Hashtable.get throws NullPointerException for a
		// null key.
		return COMMENTS.get(key);
	}
}
