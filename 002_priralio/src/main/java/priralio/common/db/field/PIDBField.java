/*
 * Maps the update_result, select_data_to_send and select_data_to_expire query ids to ordered
 * column names and zero-based column positions. The int constants give each column's position per
 * query, and the String constants give the column names. convertFieldToNum turns a query id and a
 * column name back into that position. getDefaultFieldList gives the column order for
 * update_result, which matches those positions, so index i of its array converts back to i.
 */
package priralio.common.db.field;

/**
 * Column names come from trimming padded literals, which drops trailing tabs and spaces, so "TID
 * \t\t\t\t" becomes "TID" and convertFieldToNum compares only bare names.
 */
public class PIDBField { 

	// query_id : select_data_to_expire
	public static final int EXPIRE_DATE14_NUM      = 0;
	public static final int EXPIRE_TR_NUM          = 0;
	// -- query_id : select_data_to_expire
	
	
	// query_id : update_result
	public static final int RESULT_TR_SENDSTAT_NUM     = 0;
	/**
	 * Same order as the array from getDefaultFieldList: TR_SENDSTAT at 0 through TR_NUM at 8.
	 */
	public static final int RESULT_TR_RSLTSTAT_NUM     = 1;	
	public static final int RESULT_TR_RSLTDATE_NUM     = 2;
	public static final int RESULT_TR_NET_NUM          = 3;	
	public static final int RESULT_TR_MODEL_NUM        = 4;	
	public static final int RESULT_TR_LCDSIZE_NUM      = 5;
	public static final int RESULT_TR_MMS_NUM          = 6;
	public static final int RESULT_TR_SMART_NUM        = 7;	
	public static final int RESULT_TR_NUM_NUM          = 8;		
	// -- query_id : update_result
	
	
	// query_id : select_data_to_send
	public static final int SEND_TR_NUM_NUM          = 0;
	public static final int SEND_TR_PHONE_NUM        = 1;
	// -- query_id : select_data_to_send


	// TR_NUM
	public static final String TR_NUM			 = "TR_NUM\t\t\t\t\t".trim();
	// TR_SENDDATE
	public static final String TR_SENDDATE		 = "TR_SENDDATE\t\t\t\t".trim();
	// TR_SENDSTAT
	public static final String TR_SENDSTAT       = "TR_SENDSTAT\t\t\t\t".trim();
	// TR_RSLTSTAT
	public static final String TR_RSLTSTAT 		 = "TR_RSLTSTAT\t\t\t\t".trim();
	// TID
	public static final String TID			     = "TID      \t\t\t\t".trim();
	// TR_PHONE
	public static final String TR_PHONE          = "TR_PHONE\t\t\t\t\t".trim();
	// TR_CALLBACK
	public static final String TR_CALLBACK       = "TR_CALLBACK\t\t\t\t".trim();
	// TR_RSLTDATE
	public static final String TR_RSLTDATE 		 = "TR_RSLTDATE\t\t\t\t".trim();
	// TR_MODIFIED
	public static final String TR_MODIFIED  	 = "TR_MODIFIED\t\t\t\t".trim();
	// TR_NET
	public static final String TR_NET  	         = "TR_NET\t\t\t\t\t".trim();
	// TR_LCDSIZE
	public static final String TR_LCDSIZE  	     = "TR_LCDSIZE\t\t\t\t".trim();	
	// TR_MODEL
	public static final String TR_MODEL  	     = "TR_MODEL\t\t\t\t\t".trim();
	// TR_SMART
	public static final String TR_SMART  	     = "TR_SMART\t\t\t\t\t".trim();
	// TR_MMS
	public static final String TR_MMS  	         = "TR_MMS\t\t\t\t\t".trim();
	// TR_ETC1
	public static final String TR_ETC1  	     = "TR_ETC1\t\t\t\t\t".trim();
	// TR_ETC2
	public static final String TR_ETC2  	     = "TR_ETC2\t\t\t\t\t".trim();
	// TR_ETC3
	public static final String TR_ETC3  	     = "TR_ETC3\t\t\t\t\t".trim();	

	/**
	 * Returns null for any query id other than update_result; a null query_id throws
	 * NullPointerException.
	 */
	public static String[] getDefaultFieldList(String query_id) {
		
		String[] field_list = null;
		
		if( query_id.equals("update_result") ) {
			
			field_list = new String[] { TR_SENDSTAT, TR_RSLTSTAT, TR_RSLTDATE, TR_NET, TR_MODEL, TR_LCDSIZE, TR_MMS, TR_SMART, TR_NUM };
		}
		
		return field_list;		
	}
	
	public static int	convertFieldToNum(String query_id, String filed_name) {		
		
		// Stays -1 when the query id is unknown or the name is not one of that query's columns,
		// e.g. ("select_data_to_send", TR_MODEL) returns -1.
		int result = -1;
		
		if( query_id.equals("select_data_to_expire") ) {
			
			// Compared to the literal DATE14, which has no named String constant here.
			if( filed_name.equals("DATE14") ) {
				
				result = 0;
			}				
		}
		
		if( query_id.equals("update_result") ) {
			
			// The names are distinct, so at most one of these tests matches; TR_NUM yields 8 here
			// but 0 under select_data_to_send.
			if( filed_name.equals(TR_SENDSTAT) ) { result = 0; }
			if( filed_name.equals(TR_RSLTSTAT) ) { result = 1; }			
			if( filed_name.equals(TR_RSLTDATE) ) { result = 2; }		
			if( filed_name.equals(TR_NET) ) 	 { result = 3; }	
			if( filed_name.equals(TR_MODEL) ) 	 { result = 4; }			
			if( filed_name.equals(TR_LCDSIZE) )  { result = 5; }	
			if( filed_name.equals(TR_MMS) )      { result = 6; }		
			if( filed_name.equals(TR_SMART) )    { result = 7; }				
			if( filed_name.equals(TR_NUM) )      { result = 8; }
		}		
		
		if( query_id.equals("select_data_to_send") ) {
			
			if( filed_name.equals(TR_NUM) )   { result = 0; }			
			if( filed_name.equals(TR_PHONE) ) { result = 1; }					
		}
		
		return result;
	}
}
