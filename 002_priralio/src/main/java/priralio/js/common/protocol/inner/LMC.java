/*
 * Holds the string and numeric constants the messaging code shares: message type codes, result
 * codes, status and session words, routing keys, and the field names of requests, customers,
 * routes and statistics records. It also gives a reverse lookup from a constant's value back to
 * its field name. The static block builds one shared instance whose constructor reads the class's
 * public fields by reflection into a value-to-name map, and getField reads that map.
 * convertResultToPast maps a result code to a different numbering, but only while
 * ConfigInfo.IS_AGENT_USE_JS is true, with one table for module type 0 and another for module type
 * 1.
 */
package priralio.js.common.protocol.inner;

import java.lang.reflect.Field;
import java.util.HashMap;

import priralio.common.conf.ConfigInfo;

import yoyozo.util.Util;

/**
 * Used through its static members; the single map that getField reads lives in the instance
 * created by the static block.
 */
public class LMC
{
	/* -------------------- 일반 필드 시작 ------------------------------------ */
	private static LMC instance;
	/**
	 * Maps a field's value, turned into a string, to that field's name, for example "1010" to
	 * "T_REQ_AUTH".
	 */
	private HashMap<String, String> mFields;

	/**
	 * Gives the field name for a constant's value, or the value itself when no field is mapped to
	 * it: getField("1010") gives "T_REQ_AUTH", while getField("ABC") gives "ABC". The map is
	 * looked up twice, once for the null test and once for the result.
	 */
	public static String getField(String key) {
		return (instance.mFields.get(key)==null?key:instance.mFields.get(key));
	}

	static {
		// Runs when the class is first initialized, so the map exists before any call to getField.
		instance = new LMC();
	}

	/**
	 * Each call builds a new map of its own; only the one held in instance is read by getField, so
	 * building other instances leaves lookups unchanged.
	 */
	public LMC() {
		mFields = new HashMap<String, String>();
		try {
			// getFields returns public fields only, static ones included, and in no fixed order.
			Field[] fields = this.getClass().getFields();
			for(Field f : fields) {
				// Appending "" turns each value into a string, so the int MAX_PACKET_SIZE is
				// stored under "1048576". Many fields share a value, such as the several that hold
				// "SVC_TYPE". Each put for the same key replaces the previous one, and since the
				// field order is not fixed, which name such a value maps to is not fixed either.
				mFields.put(f.get(this) + "", f.getName());
			}
		} catch(Exception e) {
			// A failure stops the loop and is only logged, so the map keeps the entries put before
			// it and getField falls back to returning its key for the rest.
			Util.llog("ERROR : err=[%s]", new Object[]{e.getMessage()});
		}
	}
	/* -------------------- 일반 필드 끝   ------------------------------------ */

	/** protocol */
	public static final String T_REQ_AUTH	= "1010";
	/**
	 * Message type codes come in pairs: a request ends in 0 and its response has the same first
	 * three digits ending in 1, such as 1010 and 1011, or 2030 and 2031.
	 */
	public static final String T_RES_AUTH	= "1011";
	public static final String T_REQ_BIND	= "2010";
	public static final String T_RES_BIND	= "2011";
	public static final String T_REQ_LINK	= "2020";
	public static final String T_RES_LINK	= "2021";
	public static final String T_REQ_DLV	= "2030";
	public static final String T_RES_DLV	= "2031";
	public static final String T_REQ_RPT	= "2040";
	public static final String T_RES_RPT	= "2041";
	/** Results Code */
	public static final String R_SUCCESS				= "1000";
	/**
	 * Result codes. R_SUCCESS, R_FAIL_ETC, R_FAIL_RETRY and R_FAIL_DUP are the ones
	 * convertResultToPast compares against or returns in numeric form.
	 */
	public static final String R_SUCCESS_PUSH			= "6000";
	public static final String R_FAIL_ETC				= "2000";
	public static final String R_FAIL_RETRY				= "4900";
	public static final String R_FAIL_DUP				= "5201";
	public static final String R_RPT_NOTCONNECTED		= "2201";
	public static final String R_RPT_EXPIRE				= "2202";
	public static final String R_RPT_EXIST				= "2203";
	/**
	 * convertResultToPast never produces this code. A code it does not recognise becomes 20 or the
	 * numeric form of R_FAIL_ETC instead.
	 */
	public static final String R_Unknown				= "9999"; //알수 없는 것.

	/** Status code */
	public static final String	ST_RECV		= "RECV";
	/**
	 * Status words; each constant's value is its own name without the ST_ prefix.
	 */
	public static final String	ST_SEND		= "SEND";
	public static final String	ST_REVERT	= "REVERT";

	/* Session State */
	public static final String	S_CONNECT		= "CONNECT";
	/**
	 * Session state words; each value is the constant's name without the S_ prefix.
	 */
	public static final String	S_CONNECTED		= "CONNECTED";
	public static final String	S_DISCONNECT	= "DISCONNECT";

	/* ROUTING 형태 */
	public static final String	ACTION			= "ACTION";
	/**
	 * Routing keys whose values are exactly their constant names, so either one can be used as a
	 * map key.
	 */
	public static final String	SESSION_TYPE	= "SESSION_TYPE";
	public static final String	SESSION_KEY		= "SESSION_KEY";
	public static final String	SESSION_NUM		= "SESSION_NUM";
	public static final String	SERVICE_TYPE	= "SERVICE_TYPE";
	public static final String	CLIENT_INFO		= "CLIENT_INFO";

	/* 메시지타입 Field Value */
	public static final String	S_SMS	= "SMS";
	/**
	 * Message type values. The S_ prefix is not part of the value, so S_PUSHS holds "PUSHS".
	 */
	public static final String	S_LMS	= "LMS";
	public static final String	S_MMS	= "MMS";
	public static final String	S_PUSH	= "PUSH";
	public static final String	S_PUSHS	= "PUSHS";
	public static final String	S_PUSHL	= "PUSHL";
	public static final String	S_PUSHM	= "PUSHM";

	/* 전문 필드 */
	public static final String RS_SVC_TYPE				= "SVC_TYPE\t\t\t".trim();
	/**
	 * trim() removes the trailing tabs and spaces, so each value is the bare word: "SVR_KEY
	 * \t\t\t".trim() is "SVR_KEY". Because the values are built by a method call, they are not
	 * compile-time constants and cannot be used as switch case labels.
	 */
	public static final String RS_CLI_KEY				= "CLI_KEY\t\t\t".trim();
	public static final String RS_ORGADDR				= "ORGADDR\t\t\t".trim();
	public static final String RS_DSTADDR				= "DSTADDR\t\t\t".trim();
	public static final String RS_CALLBACK				= "CALLBACK\t\t\t".trim();
	/**
	 * The space before the tabs is removed by trim() as well, so this value equals the other
	 * SVR_KEY constants below.
	 */
	public static final String RS_SVR_KEY				= "SVR_KEY \t\t\t".trim();
	public static final String RS_SUB_ID				= "SUB_ID\t\t\t".trim();
	public static final String RS_MSG_TYPE				= "MSG_TYPE\t\t\t".trim();
	public static final String RS_NIGHTBLOCK			= "NIGHTBLOCK\t\t\t".trim();
	public static final String RS_NIGHTLIFETIME			= "NIGHTLIFETIME\t\t\t".trim();
	public static final String RS_SUBJECT				= "SUBJECT\t\t\t".trim();
	public static final String RS_MSG					= "MSG\t\t\t".trim();
	public static final String RS_REMAIN_CNT			= "RS_REMAIN_CNT".trim();
	public static final String RS_FILE_KEY				= "FILE_KEY \t\t".trim();
	public static final String RS_TXT_TYPE				= "TXT_TYPE    ".trim();
	public static final String RS_CNTS_TYPE				= "CNTS_TYPE    ".trim();
	public static final String RS_FILE_CNT				= "FILE_CNT\t\t\t".trim();
	public static final String RS_CSENDDATE				= "CSENDDATE\t\t".trim();
	public static final String RS_RSLT					= "RSLT\t\t\t".trim();
	public static final String RS_DESC					= "DESC\t\t\t".trim();
	public static final String RS_NET					= "NET\t\t\t".trim();
	public static final String RS_RSLTDATE				= "RSLTDATE\t\t".trim();
	public static final String RS_TSENDDATE				= "TSENDDATE\t\t".trim();
	public static final String RS_TRECVDATE				= "TRECVDATE\t\t".trim();
	public static final String RS_PRECVDATE				= "PRECVDATE\t\t".trim();
	public static final String RS_CASHINFO				= "CASHINFO\t\t".trim();
	public static final String RS_NUM					= "NUM\t\t".trim();
	public static final String RS_TIME					= "TIME\t\t".trim();
	public static final String RS_RETRY_CNT				= "RETRY_CNT\t".trim();

	/* OUTGOING */
	public static final String OM_IDLE					= "IDLE\t".trim();
	/**
	 * Outgoing queue keys; each value is the name without the OM_ prefix.
	 */
	public static final String OM_QUEUE					= "QUEUE\t".trim();
	public static final String OM_SESSION				= "SESSION\t".trim();
	public static final String OM_TEL					= "TEL\t".trim();
	public static final String OM_SRCIP					= "SRCIP\t".trim();


	/* 로그 관련 */
	public static final String	LOG_DIR_TEL			= "Tel".trim();
	/**
	 * Directory name parts for logs. trim() leaves these values unchanged because they have no
	 * padding.
	 */
	public static final String	LOG_DIR_CLIENT		= "Client".trim();
	public static final String	LOG_DIR_CSS			= "Css".trim();

	/* Process 관련 */
	public static final String	PID					= "PID";
	/**
	 * Process keys that hold their own names as values.
	 */
	public static final String	PTYPE				= "PTYPE";

	/* SERVER 정보 */
	public static final String	HOST_NAME			= "HOST_NAME\t\t".trim();		// 서버명
	/**
	 * Server record keys. SVC_PORT and INF_PORT hold "SERVICE_PORT" and "INTERFACE_PORT", which
	 * are longer than the constant names.
	 */
	public static final String	HOST_IP				= "HOST_IP\t\t".trim();		// 서버 장비 IP
	public static final String	USE_STATUS			= "USE_STATUS    ".trim();	// 동작상태
	public static final String	SVC_PORT			= "SERVICE_PORT\t\t".trim();		// 서비스 port
	public static final String	INF_PORT			= "INTERFACE_PORT\t\t".trim();		// INTERFACE port
	public static final String	MEMO				= "MEMO\t\t".trim();			// 비고
	public static final String	DT_REG				= "DT_REG\t\t".trim();			// 등록일자
	public static final String	DT_UPDATE			= "DT_UPDATE".trim();		// 수정일시

	/* CUSTOMER 정보 */
	public static final String	DBGRP_ID				= "DBGRP_ID    ".trim();
	/**
	 * Customer record keys; each value equals its constant name once the trailing spaces are
	 * trimmed.
	 */
	public static final String	COM_ID				= "COM_ID   ".trim();
	public static final String	COM_PW				= "COM_PW   ".trim();
	public static final String	COM_NAME			= "COM_NAME   ".trim();
	public static final String	COM_ISVALID			= "COM_ISVALID   ".trim();
	public static final String	COM_PAYTYPE			= "COM_PAYTYPE   ".trim();
	public static final String	COM_ALARMLEVEL		= "COM_ALARMLEVEL   ".trim();
	public static final String	COM_SESCHK			= "COM_SESCHK   ".trim();
	public static final String	COM_SES_CHECKTIME	= "COM_SES_CHECKTIME   ".trim();
	public static final String	COM_PROTOCOL		= "COM_PROTOCOL   ".trim();
	public static final String	COM_REPORT			= "COM_REPORT   ".trim();
	public static final String	COM_DUPCHECK		= "COM_DUPCHECK   ".trim();
	public static final String	COM_SPAMLEVEL		= "COM_SPAMLEVEL   ".trim();
	public static final String	COM_IPCHECK			= "COM_IPCHECK   ".trim();
	public static final String	COM_CASH			= "COM_CASH   ".trim();
	public static final String	COM_IDLECHK			= "COM_IDLECHK".trim();

	/* CUSTOMER<SMS> 정보 */
	public static final String	SMS_IDLECHK			= "SMS_IDLECHK   ".trim();
	/**
	 * SMS keys for each customer. The CNTCHK, SCNT and CNTMAX groups each have a DAY, MON, TOT and
	 * NGT version, and the MMS and LMS groups below repeat the same pattern.
	 */
	public static final String	SMS_IDLETIME		= "SMS_IDLETIME   ".trim();
	public static final String	SMS_IDLECNT			= "SMS_IDLECNT   ".trim();
	public static final String	SMS_IDLE_CHECKTIME	= "SMS_IDLE_CHECKTIME   ".trim();
	public static final String	SMS_ROUTEID			= "SMS_ROUTEID   ".trim();
	public static final String	SMS_URLROUTEID		= "SMS_URLROUTEID   ".trim();
	public static final String	SMS_SENDDTIME		= "SMS_SENDDTIME   ".trim();
	public static final String	SMS_TPS				= "SMS_TPS   ".trim();
	public static final String	SMS_CBURL			= "SMS_CBURL   ".trim();
	public static final String	SMS_KOOKJECHK		= "SMS_KOOKJECHK   ".trim();
	public static final String	SMS_UNITPRICE		= "SMS_UNITPRICE   ".trim();
	public static final String	SMS_CNTCHK_DAY		= "SMS_CNTCHK_DAY   ".trim();
	public static final String	SMS_CNTCHK_MON		= "SMS_CNTCHK_MON   ".trim();
	public static final String	SMS_CNTCHK_TOT		= "SMS_CNTCHK_TOT   ".trim();
	public static final String	SMS_CNTCHK_NGT		= "SMS_CNTCHK_NGT   ".trim();
	public static final String	SMS_SCNT_DAY	= "SMS_SCNT_DAY   ".trim();
	public static final String	SMS_SCNT_MON	= "SMS_SCNT_MON   ".trim();
	public static final String	SMS_SCNT_TOT	= "SMS_SCNT_TOT   ".trim();
	public static final String	SMS_SCNT_NGT	= "SMS_SCNT_NGT   ".trim();
	public static final String	SMS_CNTMAX_DAY	= "SMS_CNTMAX_DAY   ".trim();
	public static final String	SMS_CNTMAX_MON	= "SMS_CNTMAX_MON   ".trim();
	public static final String	SMS_CNTMAX_TOT	= "SMS_CNTMAX_TOT   ".trim();
	public static final String	SMS_CNTMAX_NGT	= "SMS_CNTMAX_NGT   ".trim();

	/* CUSTOMER<MMS> 정보 */
	public static final String	MMS_IDLECHK			= "MMS_IDLECHK   ".trim();
	/**
	 * The same key pattern as the SMS group with an MMS prefix, but without the URLROUTEID, CBURL
	 * and KOOKJECHK keys.
	 */
	public static final String	MMS_IDLETIME		= "MMS_IDLETIME   ".trim();
	public static final String	MMS_IDLECNT			= "MMS_IDLECNT   ".trim();
	public static final String	MMS_IDLE_CHECKTIME	= "MMS_IDLE_CHECKTIME   ".trim();
	public static final String	MMS_ROUTEID			= "MMS_ROUTEID   ".trim();
	public static final String	MMS_SENDDTIME		= "MMS_SENDDTIME   ".trim();
	public static final String	MMS_TPS				= "MMS_TPS   ".trim();
	public static final String	MMS_UNITPRICE		= "MMS_UNITPRICE   ".trim();
	public static final String	MMS_CNTCHK_DAY		= "MMS_CNTCHK_DAY   ".trim();
	public static final String	MMS_CNTCHK_MON		= "MMS_CNTCHK_MON   ".trim();
	public static final String	MMS_CNTCHK_TOT		= "MMS_CNTCHK_TOT   ".trim();
	public static final String	MMS_CNTCHK_NGT		= "MMS_CNTCHK_NGT   ".trim();
	public static final String	MMS_SCNT_DAY	= "MMS_SCNT_DAY   ".trim();
	public static final String	MMS_SCNT_MON	= "MMS_SCNT_MON   ".trim();
	public static final String	MMS_SCNT_TOT	= "MMS_SCNT_TOT   ".trim();
	public static final String	MMS_SCNT_NGT	= "MMS_SCNT_NGT   ".trim();
	public static final String	MMS_CNTMAX_DAY	= "MMS_CNTMAX_DAY   ".trim();
	public static final String	MMS_CNTMAX_MON	= "MMS_CNTMAX_MON   ".trim();
	public static final String	MMS_CNTMAX_TOT	= "MMS_CNTMAX_TOT   ".trim();
	public static final String	MMS_CNTMAX_NGT	= "MMS_CNTMAX_NGT   ".trim();

	/* CUSTOMER<LMS> 정보 */
	public static final String	LMS_ROUTEID		= "LMS_ROUTEID   ".trim();
	/**
	 * LMS keys include only the route, the unit price and the count groups, with no idle or TPS
	 * keys.
	 */
	public static final String	LMS_UNITPRICE	= "LMS_UNITPRICE   ".trim();
	public static final String	LMS_CNTCHK_DAY	= "LMS_CNTCHK_DAY   ".trim();
	public static final String	LMS_CNTCHK_MON	= "LMS_CNTCHK_MON   ".trim();
	public static final String	LMS_CNTCHK_TOT	= "LMS_CNTCHK_TOT   ".trim();
	public static final String	LMS_CNTCHK_NGT	= "LMS_CNTCHK_NGT   ".trim();
	public static final String	LMS_SCNT_DAY	= "LMS_SCNT_DAY   ".trim();
	public static final String	LMS_SCNT_MON	= "LMS_SCNT_MON   ".trim();
	public static final String	LMS_SCNT_TOT	= "LMS_SCNT_TOT   ".trim();
	public static final String	LMS_SCNT_NGT	= "LMS_SCNT_NGT   ".trim();
	public static final String	LMS_CNTMAX_DAY	= "LMS_CNTMAX_DAY   ".trim();
	public static final String	LMS_CNTMAX_MON	= "LMS_CNTMAX_MON   ".trim();
	public static final String	LMS_CNTMAX_TOT	= "LMS_CNTMAX_TOT   ".trim();
	public static final String	LMS_CNTMAX_NGT	= "LMS_CNTMAX_NGT   ".trim();


	/**
	 * Further customer keys; as with the rest, each value is the constant's name.
	 */
	public static final String COM_PHONE		= "COM_PHONE   ".trim();
	public static final String COM_SRCIP		= "COM_SRCIP   ".trim();
	public static final String COM_PUBKEY		= "COM_PUBKEY   ".trim();
	public static final String COM_ENCPASSWD	= "COM_ENCPASSWD   ".trim();
	public static final String COM_CASHMODE		= "COM_CASHMODE   ".trim();


	/* TEL */
	public static final String TEL_MACHINE_NAME		= "MACHINE_NAME\t".trim();
	/**
	 * TEL keys drop the TEL_ prefix, so TEL_USE_STATUS and USE_STATUS hold the same "USE_STATUS"
	 * value.
	 */
	public static final String TEL_USE_STATUS		= "USE_STATUS\t".trim();
	public static final String TEL_SVC_IP			= "SVC_IP\t".trim();
	public static final String TEL_SVC_PORT			= "SVC_PORT\t".trim();
	public static final String TEL_MY_ROUTE_ID		= "MY_ROUTE_ID\t".trim();
	public static final String TEL_OTHER_ROUTE_ID	= "OTHER_ROUTE_ID\t".trim();
	public static final String TEL_SVC_ID			= "SVC_ID\t".trim();
	public static final String TEL_SVC_PWD			= "SVC_PWD\t".trim();
	public static final String TEL_SVC_TYPE			= "SVC_TYPE\t".trim();
	public static final String TEL_TPS				= "TPS\t".trim();

	/* Client */
	public static final String DB_SVC_TYPE				= "SVC_TYPE\t".trim();
	/**
	 * Column names for the Client group, followed by the allowed values of the mobile company, net
	 * and query type columns.
	 */
	public static final String DB_QUERY_TYPE			= "QUERY_TYPE\t".trim();
	public static final String DB_SMSGTYPE				= "SMSGTYPE\t".trim();
	public static final String DB_SENDDTIME				= "SENDDTIME\t".trim();
	public static final String DB_LOGID					= "LOGID\t".trim();
	public static final String DB_RPTDTIME				= "RPTDTIME\t".trim();
	public static final String DB_MOBILECOM				= "MOBILECOM\t".trim();
	public static final String DB_SENDSTAT				= "SENDSTAT\t".trim();
	public static final String DB_RSLTSTAT				= "RSLTSTAT\t".trim();
	public static final String DB_DESTADDR				= "DESTADDR\t".trim();
	public static final String DB_SUBID					= "SUBID\t".trim();
	public static final String DB_MSG					= "MSG\t".trim();
	public static final String DB_CALLBACK				= "CALLBACK\t".trim();
	public static final String DB_MSGTYPE				= "MSGTYPE\t".trim();
	public static final String DB_REASON				= "REASON\t".trim();
	public static final String DB_REFKEY				= "REFKEY\t".trim();
	public static final String DB_NET					= "NET\t".trim();
	/**
	 * Mobile company values are three-digit prefixes, with one non-numeric value for all others.
	 */
	public static final String DB_MOBILECOM_010			= "010\t".trim();
	public static final String DB_MOBILECOM_011			= "011\t".trim();
	public static final String DB_MOBILECOM_016			= "016\t".trim();
	public static final String DB_MOBILECOM_017			= "017\t".trim();
	public static final String DB_MOBILECOM_018			= "018\t".trim();
	public static final String DB_MOBILECOM_019			= "019\t".trim();
	public static final String DB_MOBILECOM_ETC			= "기타\t".trim();
	/**
	 * NET values reuse some of the same three-digit strings as MOBILECOM, so "011" is both
	 * DB_MOBILECOM_011 and DB_NET_011.
	 */
	public static final String DB_NET_011				= "011\t".trim();
	public static final String DB_NET_016				= "016\t".trim();
	public static final String DB_NET_019				= "019\t".trim();
	public static final String DB_NET_070				= "070\t".trim();
	public static final String DB_NET_ETC				= "ETC\t".trim();
	/**
	 * Values for the QUERY_TYPE column.
	 */
	public static final String DB_QUERY_TYPE_INSERT		= "INSERT\t".trim();
	public static final String DB_QUERY_TYPE_UPDATE		= "UPDATE\t".trim();

	/* Client(yfdb_reqtel) */
	public static final String YFDB_REQTEL_SVC_TYPE		= "SVC_TYPE\t".trim();
	/**
	 * Request record keys; several share values with the RS_ constants, such as "SVR_KEY" and
	 * "CLI_KEY".
	 */
	public static final String YFDB_REQTEL_SVR_KEY		= "SVR_KEY\t".trim();
	public static final String YFDB_REQTEL_CLI_KEY		= "CLI_KEY\t".trim();
	public static final String YFDB_REQTEL_REFKEY		= "REFKEY\t".trim();
	public static final String YFDB_REQTEL_COM_ID		= "COM_ID\t".trim();
	public static final String YFDB_REQTEL_MSG_TYPE		= "MSG_TYPE\t".trim();
	public static final String YFDB_REQTEL_ORGADDR		= "ORGADDR\t".trim();
	public static final String YFDB_REQTEL_DSTADDR		= "DSTADDR\t".trim();
	public static final String YFDB_REQTEL_CALLBACK		= "CALLBACK\t".trim();
	public static final String YFDB_REQTEL_CSENDDATE	= "CSENDDATE\t".trim();
	public static final String YFDB_REQTEL_TSENDDATE	= "TSENDDATE\t".trim();
	public static final String YFDB_REQTEL_TRECVDATE	= "TRECVDATE\t".trim();
	public static final String YFDB_REQTEL_RSLTDATE		= "RSLTDATE\t".trim();
	public static final String YFDB_REQTEL_CASHINFO		= "CASHINFO\t".trim();


  // 장애 통합문서 관련
	public static final String	DT_LAST_ALARM	= "DT_LAST_ALARM".trim();	// 마지막 알람 시간
	/**
	 * Time keys that hold their own names as values.
	 */
	public static final String	DT_LAST_CHECK	= "DT_LAST_CHECK".trim();	// 실제 장애가 있었던 건에 대한 마지막 시간

  // CSS 부하 처리
	public static final String	SVC_TYPE		= "SVC_TYPE";
	/**
	 * Load handling keys. SVC_TYPE holds the same "SVC_TYPE" value as RS_SVC_TYPE and the other
	 * constants of that kind.
	 */
	public static final String	SESS_TYPE		= "SESS_TYPE";
	public static final String	CONN_IP		= "CONN_IP";
	public static final String CONN_STATE		= "CONN_STATE";
	public static final String	RS_ID		= "RS_ID\t\t".trim();
	public static final String	CLI_INFO = "CLI_INFO";
	public static final String	CLI_OS = "CLI_OS";
	public static final String	CLI_DB = "CLI_DB";
	public static final String	DT_LOGIN	= "DT_LOGIN";
	public static final String	WARN_CNT	= "WARN_CNT".trim();
	public static final String	DT_LAST_RESET	= "DT_LAST_RESET".trim();
	public static final String CHK_IDLE_MIN	= "CHK_IDLE_MIN";
	public static final String CHK_IDLE_CNT	= "CHK_IDLE_CNT";
	public static final String MSG_CNT		= "MSG_CNT";
	public static final String CHK_IDLE_TIME = "CHK_IDLE_TIME";

	/**
	 * Route keys with plain values that equal their names.
	 */
	public static final String MACHINE_NAME = "MACHINE_NAME";
	public static final String ROUTE_ID		= "ROUTE_ID";
	public static final String QUE_CNT		= "QUE_CNT";

	/**
	 * Keys that hold their own names as values.
	 */
	public static final String OCTIME 		= "OCTIME";
	public static final String LOGID 			= "LOGID";
	public static final String SFLAG 			= "SFLAG";
	public static final String RELAYNO 		= "RELAYNO";
	public static final String BLKLEVEL 		= "BLKLEVEL";
	public static final String BLKGB 		= "BLKGB";
	public static final String BLKIP 		= "BLKIP";

	/**
	 * Route group and warning count keys, split by day and night.
	 */
	public static final String ROUTE_GROUP 		= "ROUTE_GROUP";
	public static final String WARN_CNT_DAY	= "WARN_CNT_DAY";
	public static final String WARN_CNT_NIGHT	= "WARN_CNT_NIGHT";

	/**
	 * Check time, queue description and thread count keys.
	 */
	public static final String CHECK_TIME_DAY	= "CHECK_TIME_DAY";
	public static final String QUEUE_DESC		= "QUEUE_DESC";
	public static final String THREAD_CNT		= "THREAD_CNT";

	/** SM110MT */
	public static final String SM110MT_SVC_TYPE			= "SVC_TYPE\t\t".trim();
	/**
	 * SM110MT keys rename some columns to request field names: SENDDTIME becomes "TSENDDATE",
	 * LOGID "COM_ID", RPTDTIME "RSLTDATE", DESTADDR "DSTADDR" and REASON "RSLT".
	 */
	public static final String SM110MT_QUERY_TYPE		= "QUERY_TYPE\t".trim();
	public static final String SM110MT_SMSGTYPE			= "SMSGTYPE\t\t".trim();
	/**
	 * Spaces and a tab are trimmed away here, so the value is exactly "TSENDDATE", matching
	 * RS_TSENDDATE.
	 */
	public static final String SM110MT_SENDDTIME		= "TSENDDATE     \t".trim();
	/**
	 * LOGID is stored under the customer key "COM_ID", not under "LOGID".
	 */
	public static final String SM110MT_LOGID			= "COM_ID    \t".trim();
	public static final String SM110MT_RPTDTIME			= "RSLTDATE    ".trim();
	public static final String SM110MT_MOBILECOM		= "MOBILECOM    \t".trim();
	public static final String SM110MT_SENDSTAT			= "SENDSTAT\t\t".trim();
	public static final String SM110MT_RSLTSTAT			= "RSLTSTAT\t\t".trim();
	public static final String SM110MT_DESTADDR			= "DSTADDR\t\t".trim();
	public static final String SM110MT_SUBID			= "SUB_ID\t\t".trim();
	public static final String SM110MT_MSG				= "MSG\t\t".trim();
	public static final String SM110MT_CALLBACK			= "CALLBACK\t\t".trim();
	public static final String SM110MT_MSGTYPE			= "MSG_TYPE\t\t".trim();
	public static final String SM110MT_REASON			= "RSLT\t".trim();
	public static final String SM110MT_REFKEY			= "REFKEY\t\t\t".trim();
	public static final String SM110MT_NET				= "NET\t\t\t".trim();

	/** MM110MT */
	public static final String MM110MT_SVC_TYPE			= "SVC_TYPE\t\t".trim();
	/**
	 * The MM110MT keys repeat the SM110MT renaming, replacing SMSGTYPE with MMSGTYPE and adding
	 * the text type, content type, subject, file count and file path keys.
	 */
	public static final String MM110MT_QUERY_TYPE		= "QUERY_TYPE\t".trim();
	public static final String MM110MT_MMSGTYPE			= "MMSGTYPE\t\t".trim();
	public static final String MM110MT_SENDDTIME		= "TSENDDATE     \t".trim();
	public static final String MM110MT_LOGID			= "COM_ID    \t".trim();
	public static final String MM110MT_RPTDTIME			= "RSLTDATE    ".trim();
	public static final String MM110MT_MOBILECOM		= "MOBILECOM    \t".trim();
	public static final String MM110MT_SENDSTAT			= "SENDSTAT\t\t".trim();
	public static final String MM110MT_RSLTSTAT			= "RSLTSTAT\t\t".trim();
	public static final String MM110MT_DESTADDR			= "DSTADDR\t\t".trim();
	public static final String MM110MT_SUBID			= "SUB_ID\t\t".trim();
	public static final String MM110MT_MSG				= "MSG\t\t".trim();
	public static final String MM110MT_CALLBACK			= "CALLBACK\t\t".trim();
	public static final String MM110MT_MSGTYPE			= "MSG_TYPE\t\t".trim();
	public static final String MM110MT_REASON			= "RSLT\t".trim();
	public static final String MM110MT_REFKEY			= "REFKEY\t\t\t".trim();
	public static final String MM110MT_NET				= "NET\t\t\t".trim();
	public static final String MM110MT_TXT_TYPE			= "TXT_TYPE\t\t\t".trim();
	public static final String MM110MT_CNTS_TYPE		= "CNTS_TYPE\t\t\t".trim();
	public static final String MM110MT_SUBJECT			= "SUBJECT\t\t\t".trim();
	public static final String MM110MT_FILE_CNT			= "FILE_CNT\t\t\t".trim();
	public static final String MM110MT_FILE_PATH		= "FILE_PATH\t\t\t".trim();

	/* 장애 통합문서 작업 */
	public static final String DB_WORK_TYPE = "DB_WORK_TYPE".trim();
	/**
	 * Counter keys that hold their own names as values.
	 */
	public static final String IN_CNT		= "IN_CNT";		// 대상 접속자
	public static final String CS_CNT		= "CS_CNT";		// 불가 접속자
	public static final String PI_CNT		= "PI_CNT";		// 동적 접속자
	public static final String TEL_CNT		= "TEL_CNT";		// 대상 TEL
	public static final String RPT_CNT		= "RPT_CNT";		// 결과 전송대기
	public static final String RC_SUCC		= "RC_SUCC";		// 전송 성공 건
	public static final String RC_TIMEOUT 	= "RC_TIMEOUT";	// 단말기여부 알수 없을 결과
	public static final String RC_INVALID 	= "RC_INVALID";	// 비가입, 결번등 에러 결과
	public static final String RC_ETC		= "RC_ETC";		// 그외의 결과
	public static final String CHK_DELAY_CNT = "CHK_DELAY_CNT          ".trim();	// 지연 장애 카운트

	/**
	 * Billing and per-minute statistics keys.
	 */
	public static final String BILL_ID = "BILL_ID  \t\t".trim();
	public static final String STAT_MIN = "STAT_MIN".trim();		// 통계 분


    /**
     * 1024*1024 is 1,048,576. As a compile-time constant int, it is stored in the map under
     * "1048576".
     */
    public static final int MAX_PACKET_SIZE = 1024*1024;


	/**
	 * 결과 코드를 이전 방식의 값으로 변환한다. ConfigInfo.IS_AGENT_USE_JS 값이 true 일때만 적용한다.
	 * module_type 0 은 요청, 1 은 결과 처리용이다.
	 */
	public static int convertResultToPast(int module_type, String code) {
		// The result starts as the numeric form of code. It is returned unchanged when
		// IS_AGENT_USE_JS is false or when module_type is neither 0 nor 1.
		int n_res = Util.atoi(code);
		
		// The constant is always the receiver of equals, so a null code causes no exception in the
		// comparisons and reaches the final else branch.
		if(ConfigInfo.IS_AGENT_USE_JS) {
			//REQ, RES /////////////////////
			if(module_type == 0) {
				// Module type 0 maps codes to small numbers: "1000" to 0, "2000" to 1, "8006" to
				// 17, "2232" to 18 and "4900" to 19.
				if(LMC.R_SUCCESS.equals(code)) {				//SUCCESS
					n_res = 0;
				} else if(LMC.R_FAIL_ETC.equals(code)) {		//FAIL
					n_res = 1;
				} else if("8006".equals(code)) {
					n_res = 17;		
				} else if("2232".equals(code)) {
					n_res = 18;		
				} else if(LMC.R_FAIL_RETRY.equals(code)) {		//RETRY
					n_res = 19;
				} else if("2206".equals(code) || "2207".equals(code)) {
					// Codes 2206, 2207, 2208, 2209, 2229, 2210, 2219 and 2271 all map to 2 in this
					// table, while 2204 maps to 3. For example, "2209" gives 2.
					n_res = 2;
				} 				
				else if("2208".equals(code)) {
					n_res = 2;		
				} else if("2209".equals(code) || "2229".equals(code)) {
					n_res = 2;		
				} else if("2210".equals(code)) {
					n_res = 2;		
				} else if("2219".equals(code)) {
					n_res = 2;		
				} else if("2204".equals(code)) {
					n_res = 3;		
				} else if("2271".equals(code)) {
					n_res = 2;		
				} 
				else {
					// Any code not listed above gives 20.
					n_res = 20;
				}
				
			//RLT ///////////////////////
			} else if(module_type == 1){
				// Module type 1 returns the four known codes in numeric form, except that "2232"
				// becomes the numeric form of R_FAIL_DUP ("5201").
				if(LMC.R_SUCCESS.equals(code)) {				//SUCCESS
					n_res = Util.atoi(LMC.R_SUCCESS);
				} else if(LMC.R_FAIL_ETC.equals(code)) {		//FAIL
					n_res = Util.atoi(LMC.R_FAIL_ETC);
				} else if("2232".equals(code)) {
					n_res = Util.atoi(LMC.R_FAIL_DUP);		
				} else if(LMC.R_FAIL_RETRY.equals(code)) {		//RETRY
					n_res = Util.atoi(LMC.R_FAIL_RETRY);
				} else if("2206".equals(code) || "2207".equals(code)) {
					// In this table the same codes get separate values: 2206 and 2207 give 1, 2208
					// gives 2, 2209 and 2229 give 3, 2210 gives 4, 2219 gives 5, 2204 gives 6 and
					// 2271 gives 7. For example, "2209" gives 3, not the 2 of module type 0.
					n_res = 1;
				} 				
				else if("2208".equals(code)) {
					n_res = 2;		
				} else if("2209".equals(code) || "2229".equals(code)) {
					n_res = 3;		
				} else if("2210".equals(code)) {
					n_res = 4;		
				} else if("2219".equals(code)) {
					n_res = 5;		
				} else if("2204".equals(code)) {
					n_res = 6;		
				} else if("2271".equals(code)) {
					n_res = 7;		
				} 
				else {
					// Unlisted codes fall back to the numeric form of R_FAIL_ETC ("2000") rather
					// than to 20 as in module type 0.
					n_res = Util.atoi(LMC.R_FAIL_ETC);
				}
			}
		}
		// For module type 0 the return is one of 0, 1, 2, 3, 17, 18, 19 or 20.
		return n_res;
	}
}
