/*
 * Names the columns of an MO message table and gives each a fixed index from 0 to 10, then maps a
 * column name back to its index through convertFieldToNum. The index and name constants are paired
 * by field, and the lookup answers only for one query id.
 */
package priralio.common.db.field;

public class MMSMODBField {

    /**
     * Indices run from 0 to 10 with no gaps, one per column name below and in the same order.
     */
    public static final int ID_NUM  = 0;
    public static final int MONUMBER_NUM  = 1;
    public static final int SENDER_NUM  = 2;
    public static final int SUBJECT_NUM  = 3;
    public static final int NETCODE_NUM  = 4;
    public static final int STATUS_NUM  = 5;
    public static final int SND_DATE_NUM  = 6;
    public static final int RCV_DATE_NUM  = 7;
    public static final int INS_DATE_NUM  = 8;
    public static final int MESSAGE_NUM  = 9;
    public static final int CONTENT_COUNT_NUM  = 10;

    public static final String ID = "ID";
    public static final String MONUMBER = "MONUMBER";
    public static final String SENDER = "SENDER";
    public static final String SUBJECT = "SUBJECT";
    public static final String NETCODE = "NETCODE";
    public static final String STATUS = "STATUS";
    public static final String SND_DATE = "SND_DATE";
    public static final String RCV_DATE = "RCV_DATE";
    public static final String INS_DATE = "INS_DATE";
    public static final String MESSAGE = "MESSAGE";
    public static final String CONTENT_COUNT = "CONTENT_COUNT";

    ///////////////////////////////////////////////////////////////////////


    public static int convertFieldToNum(String query_id, String filed_name) {
        // Starts at -1, so an unknown query id or column name yields -1; for example
        // ("insert_into_mo_table", "STATUS") gives 5, while any other query id gives -1 whatever
        // the column.
        int result = -1;

        // query_id is dereferenced first, so a null query id throws NullPointerException, while a
        // null column name throws only once the query id matches; matching is exact and
        // case-sensitive.
        if ((query_id.equals("insert_into_mo_table"))) {
            // The checks are separate ifs rather than else-if, but the eleven names are distinct,
            // so at most one can match and the result equals a chained lookup.
            if (filed_name.equals(ID)) {
                result = ID_NUM;
            }
            if (filed_name.equals(MONUMBER)) {
                result = MONUMBER_NUM;
            }
            if (filed_name.equals(SENDER)) {
                result = SENDER_NUM;
            }
            if (filed_name.equals(SUBJECT)) {
                result = SUBJECT_NUM;
            }
            if (filed_name.equals(NETCODE)) {
                result = NETCODE_NUM;
            }
            if (filed_name.equals(STATUS)) {
                result = STATUS_NUM;
            }
            if (filed_name.equals(SND_DATE)) {
                result = SND_DATE_NUM;
            }
            if (filed_name.equals(RCV_DATE)) {
                result = RCV_DATE_NUM;
            }
            if (filed_name.equals(INS_DATE)) {
                result = INS_DATE_NUM;
            }
            if (filed_name.equals(MESSAGE)) {
                result = MESSAGE_NUM;
            }
            if (filed_name.equals(CONTENT_COUNT)) {
                result = CONTENT_COUNT_NUM;
            }
        }        
        
        return result;
    }
}
