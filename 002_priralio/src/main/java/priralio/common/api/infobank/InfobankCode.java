/*
 * Collects the string codes of a message protocol. The first group holds message-type identifiers
 * for authentication, session, transaction and bridge MT/MO exchanges. The second holds field
 * identifiers used inside messages. Two lookups turn result codes into readable descriptions.
 */
package priralio.common.api.infobank;

public class InfobankCode {
	 /**
	  * Each request and its response use consecutive numbers, with the response one higher, e.g.
	  * 1002 and 1003 here, or 2008 and 2009 for reports.
	  */
	 public static final String AUTH_CLIENT_PLAIN_REQ = "1002";
	  public static final String AUTH_CLIENT_PLAIN_RES = "1003";
	  public static final String AUTH_CLIENT_HASH_SEED_REQ = "1004";
	  public static final String AUTH_CLIENT_HASH_SEED_RES = "1005";
	  public static final String AUTH_CLIENT_HASH_REQ = "1006";
	  public static final String AUTH_CLIENT_HASH_RES = "1007";
	  public static final String SESSION_CHECK_REQ = "1008";
	  public static final String SESSION_CHECK_RES = "1009";
	  public static final String TRANSACTION_REQ = "1010";
	  public static final String TRANSACTION_RES = "1011";
	  public static final String AUTH_CLIENT_PUBLIC_KEY_REQ = "1012";
	  public static final String AUTH_CLIENT_PUBLIC_KEY_RES = "1013";
	  public static final String AUTH_CLIENT_SYMM_KEY_REG_REQ = "1014";
	  public static final String AUTH_CLIENT_SYMM_KEY_REG_RES = "1015";
	  /**
	   * The dummy sender answers 2000, 2002 and 2004 as SMS, URL-SMS and MMS submits. The dummy
	   * receiver waits for 2009 as the report acknowledgement, and both dummies answer 1008 as a
	   * link check.
	   */
	  public static final String BRIDGE_MT_SMS_REQ = "2000";
	  public static final String BRIDGE_MT_SMS_RES = "2001";
	  public static final String BRIDGE_MT_URL_REQ = "2002";
	  public static final String BRIDGE_MT_URL_RES = "2003";
	  public static final String BRIDGE_MT_MMS_REQ = "2004";
	  public static final String BRIDGE_MT_MMS_RES = "2005";
	  public static final String BRIDGE_MT_REPORT_REQ = "2008";
	  public static final String BRIDGE_MT_REPORT_RES = "2009";
	  public static final String BRIDGE_MO_SMS_REQ = "3001";
	  public static final String BRIDGE_MO_SMS_RES = "3002";
	  public static final String BRIDGE_MO_MMS_REQ = "3003";
	  public static final String BRIDGE_MO_MMS_RES = "3004";
	  public static final String BRIDGE_CRYPTO_REQ = "4000";
	  public static final String BRIDGE_CRYPTO_RES = "4001";
	  /**
	   * Field identifiers start again at 1000 and reuse the message-type numbers, e.g. MSG_TYPE
	   * and AUTH_CLIENT_PLAIN_REQ are both "1002". A value only has meaning together with the
	   * group it is read from.
	   */
	  public static final String PRIORITY = "1000";
	  public static final String CHARSET = "1001";
	  public static final String MSG_TYPE = "1002";
	  public static final String PAYMENT_CODE = "1003";
	  public static final String USER_DEFINED_FIELD = "1004";
	  public static final String EMS = "1005";
	  public static final String ATTACH_FILE_KEYS = "1006";
	  public static final String ATTACH_FILE_INFOS = "1007";
	  public static final String TTL = "1008";
	  public static final String DATE_CLIENT_REQ = "1009";
	  public static final String HASH_SEED = "1010";
	  public static final String ATTACH_FILE_INFO = "1011";
	  public static final String REPORT_RECEIVE_YN = "1012";
	  public static final String CLIENT_GROUP_CODE = "1013";
	  public static final String TRAN_SERVICE_CODE = "1014";
	  public static final String TRAN_AMOUNT = "1015";
	  public static final String RESERVED_YN = "1016";
	  public static final String CHANGE_WORD = "1017";
	  public static final String BILLING_INFO = "1018";
	  public static final String PUBLIC_KEY = "1019";
	  public static final String ENCRYPTED_SYMM_KEY = "1020";
	  public static final String ENCRYPTED_BODY_TLV = "1021";
	  public static final String ENCRYPTED_TLV = "1022";
	  /**
	   * The second field range also overlaps the bridge message types, e.g. BRIDGE_KEY and
	   * BRIDGE_MT_SMS_REQ are both "2000".
	   */
	  public static final String BRIDGE_KEY = "2000";
	  public static final String BRIDGE_RECV_TIME = "2001";
	  public static final String BRIDGE_SEND_TIME = "2002";
	  public static final String CLIENT_CODE = "2003";
	  /**
	   * Distinct from REPORT_RECEIVE_YN ("1012"). The similarly named CLIENT_GROUP_CODE ("1013")
	   * and CLIENT_GROUP_CODE2 ("2009") also carry different numbers.
	   */
	  public static final String REPORT_RECV_YN = "2004";
	  public static final String RS_ID = "2005";
	  public static final String BRIDGE_ID = "2006";
	  public static final String DIVISIONKEY = "2007";
	  public static final String RECV_TIME = "2008";
	  public static final String CLIENT_GROUP_CODE2 = "2009";
	  public static final String ATTACH_FILE_KEY = "2010";
	  public static final String CREDIT_KEY = "2011";
	  public static final String CLIENT_TYPE = "2012";
	  public static final String DBQUE_KEY = "2013";
	  public static final String SPAM_CHECK = "2014";
	  public static final String DATE_MT_REPORT = "2015";
	  public static final String MT_REPORT_CODE = "2016";
	  public static final String USE_TRAN_INFO = "2017";
	  public static final String BILL_STATUS = "2018";
	  
	  
	  
	  /**
	   * Returns "" for null, a fixed Korean or English text for each listed code, and "unknown"
	   * otherwise. 1011 and 1012 have no entry, so they give "unknown". 1000 is success, the code
	   * the dummy sender puts in every submit response.
	   */
	  public static String getMtResFailDesc(String authResCode)
	  {
	    if (authResCode == null) {
	      return "";
	    }
	    if (authResCode.equals("1000"))
	      return "성공";
	    if (authResCode.equals("1001"))
	      return "Server  Busy";
	    if (authResCode.equals("1002"))
	      return "사용 건수 초과";
	    if (authResCode.equals("1003"))
	      return "첨부 파일 없음";
	    if (authResCode.equals("1004"))
	      return "CLIENT_MSG_KEY 없음";
	    if (authResCode.equals("1005"))
	      return "CONTENT 없음";
	    if (authResCode.equals("1006"))
	      return "CALLBACK 없음";
	    if (authResCode.equals("1007"))
	      return "수신번호 없음";
	    if (authResCode.equals("1008"))
	      return "SUBJECT 없음";
	    if (authResCode.equals("1009"))
	      return "전송권한 없음";
	    if (authResCode.equals("1010"))
	      return "TTL  초과";
	    if (authResCode.equals("1013"))
	      return "첨부 파일 저장 실패";
	    if (authResCode.equals("1014"))
	      return "첨부 파일 NAME 없음";
	    if (authResCode.equals("1015")) {
	      return "첨부 파일 Content  없음";
	    }
	    return "unknown";
	  }

	  /**
	   * Null and fallback handling match getMtResFailDesc, but the table differs, so the same
	   * number reads differently. For example, "1002" here is an authentication error, while in
	   * the MT table it means the usage count was exceeded.
	   */
	  public static String getAuthResCodeDesc(String authResCode)
	  {
	    if (authResCode == null) {
	      return "";
	    }
	    if (authResCode.equals("1000"))
	      return "성공";
	    if (authResCode.equals("1001"))
	      return "아이디 존재하지 않음";
	    if (authResCode.equals("1002"))
	      return "인증오류";
	    if (authResCode.equals("1003"))
	      return "서버내부오류";
	    if (authResCode.equals("1004")) {
	      return "패스워드틀림";
	    }
	    return "unknown";
	  }
}
