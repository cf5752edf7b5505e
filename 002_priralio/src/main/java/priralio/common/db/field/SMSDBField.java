/*
 * Holds column names and zero-based column positions for the TR_-prefixed table queries and the MO
 * table queries, plus name constants for the alarm and auto-reply tables. Position constants are
 * grouped by query id. convertFieldToNum maps a query id plus a column name to the same position,
 * returning -1 when nothing matches. getDefaultFieldList gives the ordered column list for result
 * updates, submit-response updates and SMS-table inserts. For update_result, the array index
 * equals the converted position.
 */
package priralio.common.db.field;

/**
 * Column names come from trimming padded literals, so "TR_CLASSID \t\t\t\t" and "TR_MSGTYPE\t\t\t
 * " become "TR_CLASSID" and "TR_MSGTYPE"; the plain literals "TR_NUM" and "TR_SENDDATE" used in
 * convertFieldToNum therefore equal the TR_NUM and TR_SENDDATE constants.
 */
public class SMSDBField { 

	// query_id : select_data_to_expire
	public static final int EXPIRE_DATE14_NUM      = 0;
	public static final int EXPIRE_TR_NUM          = 0;
	// -- query_id : select_data_to_expire
	
	// query_id : select_data_to_move
	public static final int MOVE_TR_NUM_NUM          = 0;
	public static final int MOVE_TR_SENDDATE_NUM     = 1;
	// -- query_id : select_data_to_move
	
	// query_id : delete_from_send_table
	public static final int DELETE_TR_NUM_NUM          = 0;
	// -- query_id : delete_from_send_table
	
	// query_id : insert_into_msg_log
	public static final int MSG_LOG_TR_NUM_NUM          = 0;
	// -- query_id : insert_into_msg_log
	
	// query_id : update_result
	public static final int RESULT_TR_RSLTSTAT_NUM      = 0;
	/**
	 * Positions 0 to 3 follow the order of the update_result array in getDefaultFieldList.
	 */
	public static final int RESULT_TR_RSLTDATE_NUM      = 1;
	public static final int RESULT_TR_NET_NUM           = 2;
	public static final int RESULT_TR_NUM_NUM           = 3;
	public static final int RESULT_TR_RSLTSTAT2_NUM     = 4;		
	// -- query_id : update_result
	
	// query_id : select_data_to_send
	public static final int SEND_TR_NUM_NUM          = 0;
	/**
	 * convertFieldToNum's select_data_to_send branch returns these same numbers, e.g. TR_MSGTYPE
	 * gives 4 and TR_CALLBACK gives 6.
	 */
	public static final int SEND_TR_SENDDATE_NUM     = 1;
	public static final int SEND_TR_PHONE_NUM        = 2;
	public static final int SEND_TR_MSG_NUM          = 3;
	public static final int SEND_TR_MSGTYPE_NUM      = 4;
	public static final int SEND_TR_ID_NUM           = 5;
	public static final int SEND_TR_CALLBACK_NUM     = 6;	
	// -- query_id : select_data_to_send
	
	// query_id : update_on_submitres
	public static final int SUBMIT_TR_NUM_NUM        = 0;
	/**
	 * Match the list TR_NUM, TR_ROUTEID that getDefaultFieldList builds for any
	 * update_on_submitres id other than the retry one.
	 */
	public static final int SUBMIT_TR_ROUTEID_NUM 	 = 1;	
	public static final int SUBMIT_TR_CLASSID_NUM    = 2;	
	// -- query_id : update_on_submitres

	
	// TR_FLAG
	public static final String TR_FLAG			 = "TR_FLAG\t\t\t\t\t".trim();
	// TR_DATE
	public static final String TR_DATE			 = "TR_DATE\t\t\t\t\t".trim();
	// TR_ACTIVE
	public static final String TR_ACTIVE	     = "TR_ACTIVE\t\t\t\t".trim();
	// TR_NUM
	public static final String TR_NUM			 = "TR_NUM\t\t\t\t\t".trim();
	// TR_SENDDATE
	public static final String TR_SENDDATE		 = "TR_SENDDATE\t\t\t\t".trim();
	// TR_ID
	public static final String TR_ID		     = "TR_ID\t\t\t\t\t".trim();	
	// TR_CLASSID
	public static final String TR_CLASSID		 = "TR_CLASSID \t\t\t\t".trim();	
	// TR_ROUTEID
	public static final String TR_ROUTEID	     = "TR_ROUTEID \t\t\t\t".trim();	
	// TR_SENDSTAT
	public static final String TR_SENDSTAT       = "TR_SENDSTAT\t\t\t\t".trim();
	// TR_RSLTSTAT
	public static final String TR_RSLTSTAT 		 = "TR_RSLTSTAT\t\t\t\t".trim();
	// TR_RSLTSTAT2
	public static final String TR_RSLTSTAT2 	 = "TR_RSLTSTAT2\t\t\t\t".trim();	
	// TR_MSGTYPE
	public static final String TR_MSGTYPE	     = "TR_MSGTYPE\t\t\t    ".trim();	
	// TR_PHONE
	public static final String TR_PHONE      	 = "TR_PHONE\t\t\t\t\t".trim();
	// TR_CALLBACK
	public static final String TR_CALLBACK        = "TR_CALLBACK\t\t\t\t".trim();
	// TR_RSLTDATE
	public static final String TR_RSLTDATE 		 = "TR_RSLTDATE\t\t\t\t".trim();
	// TR_MODIFIED
	public static final String TR_MODIFIED  	 = "TR_MODIFIED\t\t\t\t".trim();
	// TR_MSG
	public static final String TR_MSG            = "TR_MSG\t\t\t\t\t".trim();	
	// TR_NET
	public static final String TR_NET	         = "TR_NET\t\t\t\t\t".trim();	
	// TR_ETC1
	public static final String TR_ETC1  	     = "TR_ETC1\t\t\t\t\t".trim();
	// TR_ETC2
	public static final String TR_ETC2  	     = "TR_ETC2\t\t\t\t\t".trim();
	// TR_ETC3
	public static final String TR_ETC3  	     = "TR_ETC3\t\t\t\t\t".trim();
	// TR_ETC4
	public static final String TR_ETC4  	     = "TR_ETC4\t\t\t\t\t".trim();
	// TR_ETC5
	public static final String TR_ETC5  	     = "TR_ETC5\t\t\t\t\t".trim();
	// TR_ETC6
	public static final String TR_ETC6  	     = "TR_ETC6\t\t\t\t\t".trim();		
	// TR_REALSENDDATE
	public static final String TR_REALSENDDATE = "TR_REALSENDDATE          ".trim();	
	
	// **** [0] TR_SENDDATE
	public static final int SMS_TR_SENDDATE  = 0;	
	// **** [1] TR_SENDSTAT
	public static final int SMS_TR_SENDSTAT  = 1;
	// **** [2] TR_MSGTYPE
	public static final int SMS_TR_MSGTYPE   = 2;	
	// **** [3] TR_PHONE
	public static final int SMS_TR_PHONE     = 3;	
	// **** [4] TR_CALLBACK
	public static final int SMS_TR_CALLBACK  = 4;	
	// **** [5] TR_MSG
	public static final int SMS_TR_MSG       = 5;
	
	
	/**
	 * MO TABLE
	 */
	
	// query_id : insert_into_mo_table
	public static final int INSERT_MO_ACCEPTTIME_NUM = 0;
	/**
	 * Insert positions for the MO table; MO_NUMBER sits at 2 here but at 0 in the
	 * update_on_mo_table group below, so the query id is needed to look it up.
	 */
	public static final int INSERT_MO_MODIFIED_NUM = 1;
	public static final int INSERT_MO_NUMBER_NUM = 2;
	public static final int INSERT_MO_SENDER_NUM = 3;
	public static final int INSERT_MO_ORGADDR_NUM = 4;
	public static final int INSERT_MO_MSG_NUM = 5;
	public static final int INSERT_MO_SN_NUM = 6;
	public static final int INSERT_MO_STATUS_NUM = 7;
	public static final int INSERT_MO_NET_NUM = 8;	
	// -- query_id : insert_into_mo_table
	
	// query_id : update_on_mo_table
	public static final int UPDATE_MO_NUMBER_NUM = 0;
	/**
	 * The reply date and reply message take positions 1 and 2, between MO_NUMBER at 0 and MO_SN at
	 * 3.
	 */
	public static final int UPDATE_MO_REPLY_DATE = 1;
	public static final int UPDATE_MO_REPLY_MSG = 2;
	public static final int UPDATE_MO_SN = 3;
	// -- query_id : update_on_mo_table	
	
		
	// - .TR_ACCEPTTIME-수신시간
	public static final String MO_ACCEPTTIME  = "MO_ACCEPTTIME";
	// - TR_MODIFIED-메시지 수정 시간 - 수신시간과 동일함.
	public static final String MO_MODIFIED    = "MO_MODIFIED";
	// TR_NUMBER-수신번호
	public static final String MO_NUMBER      = "MO_NUMBER"; 
	// TR_SENDER-받은메시지의 MIN번호
	public static final String MO_SENDER      = "MO_SENDER";
	// TR_ORGADDR-메시지를 보낸 단말의 원단말번호(착신전환등 발송번호로 수신되었을 경우 원번호)
	public static final String MO_ORGADDR     = "MO_ORGADDR";
	// TR_MSG-MT정보
	public static final String MO_MSG         = "MO_MSG";
	// TR_MO_SN-수신SN
	public static final String MO_SN          = "MO_SN";
	// TR_NET-발송에 사용한 Port번호
	public static final String MO_NET         = "MO_NET";
	// TR_MO_STATUS-수신처리결과
	public static final String MO_STATUS      = "MO_STATUS";
	/**
	 * 응답 발송 시간
	 */
	public static final String MO_REPLY_DATE = "MO_REPLY_DATE";
	/**
	 * 응답 발송 메시지 
	 */
	public static final String MO_REPLY_MSG = "MO_REPLY_MSG";
	
	public static final String MO_RESERVED = "MO_RESERVED";//미사용
	
	/*******************************************************************************
	 * Alarm 테이블
	 *******************************************************************************/
	// 알림서비스 사용여부
	public static final String ALARM_YN = "ALARM_YN";
	// 일일 알림설정시간;
	public static final String ALARM_DAY_TIME = "ALARM_DAY_TIME";
	// 일일수신자 전화번호;
	public static final String ALARM_DAY_RECEIVERS = "ALARM_DAY_RECEIVERS";
	// 일일 알림 발신번호
	public static final String ALARM_DAY_SENDER = "ALARM_DAY_SENDER";
	// 야간 알림설정시간;
	public static final String ALARM_NIGHT_TIME = "ALARM_NIGHT_TIME";
	// 야간수신자 전화번호;
	public static final String ALARM_NIGHT_RECEIVERS = "ALARM_NIGHT_RECEIVERS";
	// 야간 알림 발신번호 (야간 알림 사용한다는 의미임)
	public static final String ALARM_NIGHT_SENDER = "ALARM_NIGHT_SENDER";
	// 알림 메시지
	public static final String ALARM_MSG = "ALARM_MSG";
	
	
	/*******************************************************************************
	 * 자동응답 테이블
	 *******************************************************************************/
	// 자동응답 사용여부
	public static final String AUTO_REPLAY_YN = "AUTO_REPLAY_YN";
	// 자동응답 메시지;
	public static final String AUTO_REPLAY_MSG = "AUTO_REPLAY_MSG";
	
	/**
	 * Returns null when no branch matches; the checks are separate ifs, but the three id tests are
	 * disjoint, so each id reaches at most one of them.
	 */
	public static String[] getDefaultFieldList(String query_id) {
		
		String[] field_list = null;
		
		if( query_id.equals("update_result") ) {
			
			field_list = new String[] { TR_RSLTSTAT, TR_RSLTDATE, TR_NET, TR_NUM };
		}
		
		// This is a prefix test: every id beginning with update_on_submitres lands here, and only
		// the exact retry id narrows the list to TR_NUM, e.g. "update_on_submitres" yields
		// {TR_NUM, TR_ROUTEID}.
		if( query_id.startsWith("update_on_submitres")) {
			
			if( query_id.equals("update_on_submitres_to_retry")) {
				
				field_list = new String[] { TR_NUM };				
			} else {
				
				field_list = new String[] { TR_NUM, TR_ROUTEID };
			}			
		}
		
		if( query_id.equals("insert_into_sms_table") ) {
			
			field_list = new String[] { TR_PHONE, TR_CALLBACK, TR_MSG };		
		}
		
		return field_list;		
	}
	
	/**
	 * Looks up by query id, then by column name; a null query_id throws NullPointerException, and
	 * a null name throws only once a branch for that id tests it.
	 */
	public static int	convertFieldToNum(String query_id, String filed_name) {		
		
		// Kept when the id has no branch or the name is not one of its columns, e.g.
		// ("update_result", TR_PHONE) gives -1.
		int result = -1;
		
		if( query_id.equals("select_data_to_expire") ) {
			
			if( filed_name.equals("DATE14") ) {
				
				result = 0;
			}				
		}
		
		if( query_id.equals("select_data_to_move") ) {
			
			if( filed_name.equals("TR_NUM") ) {
				
				result = 0;
			}	

			if( filed_name.equals("TR_SENDDATE") ) {
				
				result = 1;
			}				
		}
		
		if( query_id.equals("delete_from_send_table") ) {
			
			if( filed_name.equals("TR_NUM") ) {
				
				result = 0;
			}				
		}
		
		if( query_id.equals("insert_into_msg_log") ) {
			
			if( filed_name.equals(TR_NUM) ) {
				
				result = 0;
			}				
		}
		
		// Positions follow the RESULT_* constants, so TR_NUM resolves to 3 here but to 0 under
		// select_data_to_send.
		if( query_id.equals("update_result") ) {
			
			if( filed_name.equals(TR_RSLTSTAT) ) { result = 0; }
			if( filed_name.equals(TR_RSLTDATE) ) { result = 1; }			
			if( filed_name.equals(TR_NET) ) 	 { result = 2; }			
			if( filed_name.equals(TR_NUM) )      { result = 3; }		
		}		
		
		if( query_id.equals("select_data_to_send") ) {
			
			if( filed_name.equals(TR_NUM) )      { result = 0; }			
			if( filed_name.equals(TR_SENDDATE) ) { result = 1; }
			if( filed_name.equals(TR_PHONE) )    { result = 2; }
			if( filed_name.equals(TR_MSG) )      { result = 3; }
			if( filed_name.equals(TR_MSGTYPE) )  { result = 4; }			
			if( filed_name.equals(TR_ID) )       { result = 5; }
			if( filed_name.equals(TR_CALLBACK) ) { result = 6; }
		}		
			
		// Matches by prefix like getDefaultFieldList, so "update_on_submitres_to_retry" also maps
		// TR_NUM to 0 and TR_ROUTEID to 1.
		if( query_id.startsWith("update_on_submitres") ) {
			
			if( filed_name.equals(TR_NUM) )    { result = 0; }			
			if( filed_name.equals(TR_ROUTEID) ) { result = 1; }
		}
		
		// The else-if chain stops at the first equal name; the MO names are distinct, so the
		// result is the INSERT_MO_* position for that name, e.g. MO_MSG gives 5 and MO_NET gives
		// 8.
		if (query_id.equals("insert_into_mo_table")) {
			if( filed_name.equals(MO_ACCEPTTIME) )      { result = 0; }
			else if( filed_name.equals(MO_MODIFIED) )      { result = 1; }
			else if( filed_name.equals(MO_NUMBER) )      { result = 2; }
			else if( filed_name.equals(MO_SENDER) )      { result = 3; }
			else if( filed_name.equals(MO_MSG) )      { result = 5; }
			else if( filed_name.equals(MO_SN) )      { result = 6; }
			else if( filed_name.equals(MO_STATUS) )      { result = 7; }
			else if( filed_name.equals(MO_NET) )      { result = 8; }
		}
		
		// Uses the UPDATE_MO_* order: MO_NUMBER 0, MO_REPLY_DATE 1, MO_REPLY_MSG 2 and MO_SN 3.
		if (query_id.equals("update_on_mo_table")) {
			if( filed_name.equals(MO_NUMBER) )      { result = 0; }
			else if( filed_name.equals(MO_REPLY_DATE) )      { result = 1; }
			else if( filed_name.equals(MO_REPLY_MSG) )      { result = 2; }
			else if( filed_name.equals(MO_SN) )      { result = 3; }
		}
		
		// No query id starts with update_on_submitres and also equals another tested id, so only
		// one branch can assign, and its value or -1 comes back.
		return result;
	}
}
