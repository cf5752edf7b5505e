/*
 * Maps named database queries to the column names they use and to each column's zero-based
 * position in that query's field order. The string constants hold the column names, and the
 * integer constants hold the positions, grouped by query. getDefaultFieldList returns the ordered
 * column array for a query id. convertFieldToNum returns a column's index for a query id. For the
 * update_result and update_on_submitres queries, the index constants match the order of the arrays
 * built in getDefaultFieldList, so a column's position in that array equals its number.
 */
package priralio.common.db.field;

public class MMSDBField {

    /**
     * Positions are zero-based and count only within one query's group, so constants from
     * different groups share values such as 0 and 1.
     */
    public static final int EXPIRE_DATE14_NUM  = 0;
    public static final int EXPIRE_MSGKEY_NUM  = 0;
    public static final int MOVE_MSGKEY_NUM  = 0;
    public static final int MOVE_REQDATE_NUM  = 1;
    public static final int DELETE_MSGKEY_NUM  = 0;
    public static final int MSG_LOG_MSGKEY_NUM  = 0;
    public static final int SUBMIT_FILE_CNT_REAL_NUM  = 0;
    public static final int SUBMIT_MSGKEY_NUM  = 1;
    public static final int SUBMIT_ROUTEID_NUM  = 2;
    public static final int SUBMIT_CLASSID_NUM  = 3;
    public static final int RESULT_SUBMIT_RETRY_MSGKEY_NUM  = 0;
    public static final int RESULT_RSLT_NUM  = 0;
    public static final int RESULT_REPORTDATE_NUM  = 1;
    public static final int RESULT_TELCOINFO_NUM  = 2;
    public static final int RESULT_MSGKEY_NUM  = 3;
    public static final int RESULT_PHONE_NUM  = 4;
    public static final int READ_RSLT_NUM  = 0;
    public static final int READ_REPORTDATE_NUM  = 1;
    public static final int READ_READDATE_NUM  = 2;
    public static final int READ_TELCOINFO_NUM  = 3;
    public static final int READ_MSGKEY_NUM  = 4;
    public static final int READ_PHONE_NUM  = 5;

    /**
     * The positions for select_data_to_send run from MSGKEY at 0 to CALLBACK at 6;
     * getDefaultFieldList has no array for this query.
     */
    public static final int SEND_MSGKEY_NUM  = 0;
    public static final int SEND_PHONE_NUM  = 1;
    public static final int SEND_REQDATE_NUM  = 2;
    public static final int SEND_MSG_NUM  = 3;
    public static final int SEND_TYPE_NUM  = 4;
    public static final int SEND_ID_NUM  = 5;
    public static final int SEND_CALLBACK_NUM  = 6;

    /**
     * trim() removes leading and trailing characters at or below space, including tabs, so
     * "ROUTE_ID \t\t" yields exactly "ROUTE_ID" and name comparisons below match bare column
     * names.
     */
    public static final String MSGKEY = "MSGKEY        ".trim();
    public static final String SUBJECT = "SUBJECT       ".trim();
    public static final String PHONE = "PHONE         ".trim();
    public static final String CALLBACK = "CALLBACK      ".trim();
    public static final String STATUS = "STATUS        ".trim();
    public static final String REQDATE = "REQDATE       ".trim();
    public static final String MSG = "MSG           ".trim();
    public static final String MSG_FILE = "MSG_FILE      ".trim();
    public static final String FILE_CNT = "FILE_CNT      ".trim();
    public static final String ROUTE_ID = "ROUTE_ID \t\t".trim();

    public static final String FILE_CNT_REAL = "FILE_CNT_REAL ".trim();
    public static final String FILE_PATH1 = "FILE_PATH1    ".trim();
    public static final String FILE_PATH1_SIZ = "FILE_PATH1_SIZ".trim();
    public static final String FILE_PATH2 = "FILE_PATH2    ".trim();
    public static final String FILE_PATH2_SIZ = "FILE_PATH2_SIZ".trim();
    public static final String FILE_PATH3 = "FILE_PATH3    ".trim();
    public static final String FILE_PATH3_SIZ = "FILE_PATH3_SIZ".trim();
    public static final String FILE_PATH4 = "FILE_PATH4    ".trim();
    public static final String FILE_PATH4_SIZ = "FILE_PATH4_SIZ".trim();
    public static final String FILE_PATH5 = "FILE_PATH5    ".trim();
    public static final String FILE_PATH5_SIZ = "FILE_PATH5_SIZ".trim();
    public static final String EXPIRETIME = "EXPIRETIME    ".trim();
    public static final String SENTDATE = "SENTDATE      ".trim();
    public static final String RSLTDATE = "RSLTDATE      ".trim();
    public static final String REPORTDATE = "REPORTDATE    ".trim();
    public static final String READDATE = "READDATE \t\t".trim();
    public static final String TERMINATEDDATE = "TERMINATEDDATE".trim();
    public static final String RSLT = "RSLT          ".trim();
    public static final String REPCNT = "REPCNT        ".trim();
    public static final String TYPE = "TYPE          ".trim();
    public static final String TELCOINFO = "TELCOINFO     ".trim();
    public static final String ID = "ID            ".trim();
    public static final String POST = "POST          ".trim();
    public static final String ETC1 = "ETC1          ".trim();
    public static final String ETC2 = "ETC2          ".trim();
    public static final String ETC3 = "ETC3          ".trim();
    public static final String ETC4 = "ETC4          ".trim();
    public static final String MULTI_SEQ = "MULTI_SEQ\t\t".trim();
    
    public static final String TEMPLATE_KEY = "TEMPLATE_KEY\t".trim();
    public static final String BAR_CODE = "BAR_CODE\t\t".trim();
    public static final String BAR_CODE_MERGE_TXT = "BAR_CODE_MERGE_TXT\t".trim();
    
    public static final String CLI_EXT_OBJECT = "CLI_EXT_OBJECT".trim();
    public static final String CLASS_ID = "CLASS_ID\t\t".trim();

    ///////////////////////////////////////////////////////////////////////

    public static String[] getDefaultFieldList(String query_id) {
        // Stays null when no branch matches the id, so callers get null for an unrecognised query;
        // a null query_id throws NullPointerException at the first equals call.
        String field_list[] = null;

        if (query_id.equals("update_result") 
                || query_id.equals("update_result_not_to_finish")) {
            // Array order is the position order: RSLT at 0 through PHONE at 4, matching the
            // RESULT_*_NUM constants.
            field_list = new String[]{RSLT, REPORTDATE, TELCOINFO, MSGKEY, PHONE};
        }
        // Prefix match: the exact retry id gets only MSGKEY, at position 0. Any other id starting
        // with this prefix gets FILE_CNT_REAL, MSGKEY and ROUTE_ID at positions 0, 1 and 2.
        if (query_id.startsWith("update_on_submitres")) {
            if (query_id.equals("update_on_submitres_to_retry")) {
                field_list = new String[]{MSGKEY};    
            } else {
                field_list = new String[]{FILE_CNT_REAL, MSGKEY, ROUTE_ID};
            }
        }
        if (query_id.equals("insert_into_mms_table")) {
            field_list = new String[]{PHONE, CALLBACK, MSG}; 
        } 
        
        return field_list;
    }
    
    public static int convertFieldToNum(String query_id, String filed_name) {
        // -1 is the not-found result. It is returned for an unknown query, for a column not listed
        // under its query, and for ids with no branch here, such as insert_into_mms_table.
        int result = -1;

        // Matching is exact and case-sensitive. Some branches compare against literals such as
        // "DATE14" and "MSGKEY", and others against the trimmed constants, which hold the same
        // text.
        if ((query_id.equals("select_data_to_expire")) && (filed_name.equals("DATE14"))) {
            result = EXPIRE_DATE14_NUM;
        }
        if (query_id.equals("select_data_to_move")) {
            if (filed_name.equals("MSGKEY")) {
                result = MOVE_MSGKEY_NUM;
            }
            if (filed_name.equals("REQDATE")) {
                result = MOVE_REQDATE_NUM;
            }
        }        
        if ((query_id.equals("delete_from_send_table")) && (filed_name.equals("MSGKEY"))) {
            result = DELETE_MSGKEY_NUM;
        } 
        if ((query_id.equals("insert_into_msg_log")) && (filed_name.equals(MSGKEY))) {
            result = MSG_LOG_MSGKEY_NUM;
        } 
        // The branches are independent ifs rather than else-ifs, so a later match overwrites an
        // earlier result. Both update_result ids share one position mapping.
        if (query_id.equals("update_result")
                || query_id.equals("update_result_not_to_finish")) {
            if (filed_name.equals(RSLT)) {
                result = RESULT_RSLT_NUM;
            }
            if (filed_name.equals(REPORTDATE)) {
                result = RESULT_REPORTDATE_NUM;
            }
            if (filed_name.equals(TELCOINFO)) {
                result = RESULT_TELCOINFO_NUM;
            }
            if (filed_name.equals(MSGKEY)) {
                result = RESULT_MSGKEY_NUM;
            }
            if (filed_name.equals(PHONE)) {
                result = RESULT_PHONE_NUM;
            }
        }
        if (query_id.equals("select_data_to_send")) {
            if (filed_name.equals(MSGKEY)) {
                result = SEND_MSGKEY_NUM;
            }
            if (filed_name.equals(PHONE)) {
                result = SEND_PHONE_NUM;
            }
            if (filed_name.equals(REQDATE)) {
                result = SEND_REQDATE_NUM;
            }
            if (filed_name.equals(MSG)) {
                result = SEND_MSG_NUM;
            }
            if (filed_name.equals(TYPE)) {
                result = SEND_TYPE_NUM;
            }
            if (filed_name.equals(ID)) {
                result = SEND_ID_NUM;
            }
            if (filed_name.equals(CALLBACK)) {
                result = SEND_CALLBACK_NUM;
            }
        }   
        // The prefix also matches update_on_submitres_to_retry. For that id, this block first sets
        // MSGKEY to 1, and the check below then changes it.
        if (query_id.startsWith("update_on_submitres")) {
            if (filed_name.equals(ROUTE_ID)) {
                result = SUBMIT_ROUTEID_NUM;
            }
            if (filed_name.equals(FILE_CNT_REAL)) {
                result = SUBMIT_FILE_CNT_REAL_NUM;
            }
            if (filed_name.equals(MSGKEY)) {
                result = SUBMIT_MSGKEY_NUM;
            }            
        }       
        // Must run after the block above. For update_on_submitres_to_retry with MSGKEY, the result
        // goes from 1 to 0, which matches the one-element retry array. ROUTE_ID and FILE_CNT_REAL
        // still keep 2 and 0 from the prefix block for this id.
        if ((query_id.startsWith("update_on_submitres_to_retry")) && (filed_name.equals(MSGKEY))) {
            result = RESULT_SUBMIT_RETRY_MSGKEY_NUM;
        }
        
        return result;
    }
}
