/*
 * Keeps a running history of error messages keyed by their text, with a count, timestamps and a
 * send stage for each, and turns the entries that are due into JSON rows for sending and database
 * storage. collectError adds or updates entries in mHtErrSet. getErrSet runs check_ErrSet, which
 * copies due entries into mHtErrSet_To_Send and drops entries that stopped recurring, then
 * serialises that table. saveErrhistoryData reads the same table, so getErrSet must run first, and
 * clearErrorSet empties it once a batch is handled. A small set of %s-template merge helpers sits
 * alongside.
 */
package priralio.agentinfo.module;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogicMyBatis;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

import yoyozo.util.Time;
import yoyozo.util.Util;

public class ErrorHistoryCollector {
	
	/**
	 * Shared instance, created on the first getInstance call and kept afterwards.
	 */
	static ErrorHistoryCollector uniqueInstance;
	
	ObjectMapper mJson = null;
	
	Time t = new Time("yyyyMMddHHmmss");
	
	/**
	 * Keyed by error message text; each inner map holds string fields ModuleName, ServerSendTime
	 * (send stage "0" to "3"), ErrorCount, ErrorOccurTime and LatestServerSendTime in epoch
	 * milliseconds, ErrorDate, and LatestSendCount once the entry has been sent.
	 */
	Hashtable<String, Hashtable<String, String>> mHtErrSet = new Hashtable<String, Hashtable<String, String>>();
	/**
	 * Holds the same inner map objects as mHtErrSet, not copies, so a count raised after selection
	 * shows up here too; only clearErrorSet empties it.
	 */
	Hashtable<String, Hashtable<String, String>> mHtErrSet_To_Send = new Hashtable<String, Hashtable<String, String>>();

	/**
	 * Configured minutes turned into milliseconds, e.g. a setting of 1 gives 1*60*1000 = 60000 ms
	 * and 30 gives 1800000 ms.
	 */
	long ERR_TIME_1MIN 		= (ConfigInfo.AI_SEND_FREQ_ERR1)*60*1000;
	long ERR_TIME_5MIN 		= (ConfigInfo.AI_SEND_FREQ_ERR2)*60*1000;
	long ERR_TIME_30MIN 	= (ConfigInfo.AI_SEND_FREQ_ERR3)*60*1000;
	
	String mModuleName = "ai";	
	
	/**
	 * Locks mHtErrSet itself, so concurrent reports of the same text fold into one entry; a repeat
	 * raises the count and refreshes the times but leaves ServerSendTime alone, so the entry keeps
	 * its place in the send schedule.
	 */
	public void collectError(String moduleName, String errMsg) {

		synchronized(mHtErrSet)
		{
			if(!mHtErrSet.containsKey(errMsg))
			{
				//에러 메세지가 같은 에러메세지가 없으면 새로 에러메세지를 추가한다.
				Hashtable<String, String> mHt_source = new Hashtable<String, String>();
				mHt_source.put("ModuleName", moduleName);
				mHt_source.put("ServerSendTime", "0");
				mHt_source.put("ErrorCount", "1");			
				mHt_source.put("ErrorOccurTime", String.format("" + System.currentTimeMillis()));
				mHt_source.put("LatestServerSendTime", "0");			
				mHt_source.put("ErrorDate", t.toFormat());
				mHtErrSet.put(errMsg, mHt_source);				
			}
			else
			{
				//에러 메세지가 있으면 Error Count를 1 증가 시킨다.
				Hashtable<String, String> mHt_source = new Hashtable<String, String>();
				mHt_source = mHtErrSet.get(errMsg);
				
				long cnt = Long.parseLong(mHt_source.get("ErrorCount"))+1;
				
				mHt_source.put("ErrorCount", String.format("" + cnt));
				mHt_source.put("ErrorOccurTime", String.format("" + System.currentTimeMillis()));	
				mHt_source.put("ErrorDate", t.toFormat());
				
				mHtErrSet.put(errMsg, mHt_source);				
			}
		}		
	}
	
	/**
	 * Each entry moves through stages: stage 0 is sent at once and becomes 1; stage 1 waits
	 * ERR_TIME_1MIN, stage 2 waits ERR_TIME_5MIN, stage 3 waits ERR_TIME_30MIN and stays at 3.
	 * When the wait has passed, a changed count sends it again, while an unchanged count deletes
	 * it from mHtErrSet. E.g. with a 60000 ms first interval, an error sent at count 3 and seen
	 * twice more is sent again about a minute later at count 5 and moves to stage 2.
	 */
	public synchronized void check_ErrSet(Hashtable<String, Hashtable<String, String>> errSet)
	{
		//전송 단계와 마지막 전송 후 경과 시간에 따라 전송 대상을 고르고, 변화 없는 에러는 제거한다.
		Enumeration<String> keys = errSet.keys();
		String key = "";
		
		while(keys.hasMoreElements())
		{				
			key = keys.nextElement();
			Hashtable<String, String> tempHt = errSet.get(key);
			
			if("0".equals(tempHt.get("ServerSendTime")))
			{
				mHtErrSet_To_Send.put(key, tempHt);
				tempHt.put("ServerSendTime", "1");
				tempHt.put("LatestServerSendTime", String.format("" + System.currentTimeMillis()));
				// Snapshot of the count at send time; later stages compare the current count to it
				// as strings to see whether the error recurred.
				tempHt.put("LatestSendCount", tempHt.get("ErrorCount"));
			}
			else if("1".equals(tempHt.get("ServerSendTime")))
			{
				long tempLSST = Long.parseLong(tempHt.get("LatestServerSendTime"));
				String currCNT = tempHt.get("ErrorCount");
				String lastCNT = tempHt.get("LatestSendCount");
				
				if(System.currentTimeMillis() - tempLSST >= ERR_TIME_1MIN)
				{
					if(!currCNT.equals(lastCNT))
					{
						mHtErrSet_To_Send.put(key, tempHt);
						tempHt.put("ServerSendTime", "2");
						tempHt.put("LatestServerSendTime", String.format("" + System.currentTimeMillis()));
						tempHt.put("LatestSendCount", tempHt.get("ErrorCount"));
					}
					else if(currCNT.equals(lastCNT))
					{
						// Removes from mHtErrSet, not from the errSet argument, so this pruning
						// only touches the caller's table when mHtErrSet is what was passed in, as
						// getErrSet does.
						mHtErrSet.remove(key);
					}						
				}
			}
			else if("2".equals(tempHt.get("ServerSendTime")))
			{
				long tempLSST = Long.parseLong(tempHt.get("LatestServerSendTime"));
				String currCNT = tempHt.get("ErrorCount");
				String lastCNT = tempHt.get("LatestSendCount");
				
				if(System.currentTimeMillis() - tempLSST >= ERR_TIME_5MIN)
				{
					if(!currCNT.equals(lastCNT))
					{
						mHtErrSet_To_Send.put(key, tempHt);
						tempHt.put("ServerSendTime", "3");
						tempHt.put("LatestServerSendTime", String.format("" + System.currentTimeMillis()));
						tempHt.put("LatestSendCount", tempHt.get("ErrorCount"));
					}
					else if(currCNT.equals(lastCNT))
					{
						mHtErrSet.remove(key);
					}						
				}
			}
			else if("3".equals(tempHt.get("ServerSendTime")))
			{
				long tempLSST = Long.parseLong(tempHt.get("LatestServerSendTime"));
				String currCNT = tempHt.get("ErrorCount");
				String lastCNT = tempHt.get("LatestSendCount");
				
				if(System.currentTimeMillis() - tempLSST >= ERR_TIME_30MIN)
				{
					if(!currCNT.equals(lastCNT))
					{
						mHtErrSet_To_Send.put(key, tempHt);
						tempHt.put("LatestServerSendTime", String.format("" + System.currentTimeMillis()));
						tempHt.put("LatestSendCount", tempHt.get("ErrorCount"));
					}
					else if(currCNT.equals(lastCNT))
					{
						mHtErrSet.remove(key);
					}							
				}
			}
		}
	}
	
	private ErrorHistoryCollector()
	{
		mJson = new ObjectMapper();
	}
	
	/**
	 * Synchronized so concurrent first calls still build only one instance.
	 */
	public static synchronized ErrorHistoryCollector getInstance()
	{
		if(uniqueInstance == null)
		{
			uniqueInstance = new ErrorHistoryCollector();
		}
		return uniqueInstance;
	}
	
	/**
	 * Advances the send schedule first, so each call can move entries into the to-send table even
	 * if the returned list is never sent.
	 */
	public ArrayList<String> getErrSet()
	{
		check_ErrSet(mHtErrSet);
		
		ArrayList<String> jsonSet = new ArrayList<String>();
		// One map is reused for every row: CLIENTID is set once and the other five fields are
		// overwritten per entry before it is serialised.
		Hashtable<String, String> dataToJSON = new Hashtable<String, String>();
		
		dataToJSON.put("CLIENTID", ConfigInfo.AI_CLIENT_ID);
		
		Enumeration<String> keys = mHtErrSet_To_Send.keys();
		String key = "";
		
		while(keys.hasMoreElements())
		{
			key = keys.nextElement();
			Hashtable<String, String> mHt_source = new Hashtable<String, String>();
			String jsonString = null;
			
			mHt_source = mHtErrSet_To_Send.get(key);
						
			String err_msg = key;
			// Measures length in characters here, whereas saveErrhistoryData measures bytes.
			if(key.length() >= 500)
			{
			    err_msg = Util.cutString(err_msg, 500);
			}
			
			dataToJSON.put("ERROR_MSG"		, err_msg);
			dataToJSON.put("ERROR_TYPE"		, ""); 	//Error Type 사용안함
			dataToJSON.put("ERROR_DATE"		, mHt_source.get("ErrorDate"));
			dataToJSON.put("ERROR_CNT"		, mHt_source.get("ErrorCount"));
			dataToJSON.put("ERROR_MODULE"	, mHt_source.get("ModuleName").toUpperCase());
			
			// Any serialisation failure discards the whole list by returning null, though the
			// entries' stages were already advanced by check_ErrSet.
			try {
				jsonString = mJson.writeValueAsString(dataToJSON);
			} catch (JsonGenerationException e) {
				return null;
			} catch (JsonMappingException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
			
			jsonSet.add(jsonString);
		}
		
		return jsonSet;
	}
	
	/**
	 * Inserts one row per to-send entry using the query id "<module>.insert_errhistory_data", e.g.
	 * "ai.insert_errhistory_data", and returns the summed elapsed time reported after each insert.
	 */
	public synchronized long saveErrhistoryData(DBLogicMyBatis db_logic, String mModuleName)
	{
		long DBT = 0L;
		
		HashMap<String, String> hmToSaveData = new HashMap<String, String>();
		DBLogicMyBatis dbLogic_AI = null;
		
		dbLogic_AI = db_logic;
		String query_id = new StringBuilder(String.valueOf(mModuleName)).append(".insert_errhistory_data").toString();	
		
		hmToSaveData.put("TNAME", dbLogic_AI.errhistoryTableName);
		hmToSaveData.put("CLIENTID", ConfigInfo.AI_CLIENT_ID);
		hmToSaveData.put("WID", ConfigInfo.WT_WID);

		Enumeration<String> keys = mHtErrSet_To_Send.keys();
		String key = "";
		
		while(keys.hasMoreElements())
		{
			key = keys.nextElement();
			Hashtable<String, String> mHt_source = new Hashtable<String, String>();
			mHt_source = mHtErrSet_To_Send.get(key);
						
			String err_msg = key;
			// Uses the byte length in the platform charset, so a message with multi-byte
			// characters reaches the cut before it has 500 characters.
			if(key.getBytes().length >= 500)
			{
				err_msg = Util.cutString(err_msg, 500);
			}

			hmToSaveData.put("ERROR_MSG", err_msg);
			hmToSaveData.put("ERROR_TYPE", ""); 	//Error Type 사용안함
			hmToSaveData.put("ERROR_DATE", mHt_source.get("ErrorDate"));
			hmToSaveData.put("ERROR_CNT", mHt_source.get("ErrorCount"));
			hmToSaveData.put("ERROR_MODULE", mHt_source.get("ModuleName").toUpperCase());

			//데이터 삽입
			if(dbLogic_AI.insert(query_id, hmToSaveData)<0)
			{
				// Stops at the first failed insert; rows already inserted in this loop stay
				// inserted.
				return -1;
			}
			
			DBT += dbLogic_AI.getElapseTime();
		}

		return DBT;
	}
	
	public void clearErrorSet()
	{
		// 현재, HttpSend에 사용하는 해시테이블을 클리어한다. 
		mHtErrSet_To_Send.clear();
	}
	
	/**
	 * Returns true only when every '%' is followed by 's'; a format ending in '%' makes
	 * charAt(i+1) throw, which the catch turns into false, and "%%" is also rejected.
	 */
	boolean isSimpleFormat(StringBuilder fmt)
	{
		int len = fmt.length();
		boolean result = true;
		
		try
		{			
			for(int i = 0; i < len; i++)
			{
				char c = fmt.charAt(i);
				
				if(c == '%')
				{
					if(fmt.charAt(i+1) != 's')
					{
						result = false;
					}
				}
			}
		}
		catch(Exception ex)
		{
			result = false;
		}
		
		return result;
	}
	
	StringBuilder mergeSlow(StringBuilder fmt, Object ... args)
	{
		return new StringBuilder(String.format(fmt.toString(), args));
	}
	
	//%s만 있는 포맷을 String.format 없이 조립한다.
	StringBuilder mergeFast(StringBuilder fmt, Object... args) 
	{
	    // Fills each %s in turn with the next argument's toString, or "null" for a null element.
	    // E.g. "a%sb%s" with the single argument "x" gives "axb%s", because once the arguments run
	    // out the rest of the format is copied unchanged; extra arguments are ignored and a null
	    // array returns the format as is.
	    StringBuilder sb = new StringBuilder();

	    if (args == null) {
	        return sb.append(fmt);
	    }

	    int length = fmt.length();
	    int pos = 0, from_pos = 0, arg_idx = 0;

	    while (true) {
	        pos = fmt.indexOf("%s", from_pos);

	        if (pos < 0) {
	            // %s가 없으면 마지막 문자열 하나를 조립하고 반환한다.
	            sb.append(fmt.substring(from_pos, length));
	            break;
	        }

	        if (arg_idx < args.length) {
	            // args에 인자가 더 남아 있으므로 현재 %s를 arg 내용으로 치환한다.
	            String v;
	            if (args[arg_idx] != null) {
	                v = args[arg_idx].toString();
	            }
	            else {
	                v = "null";
	            }
	            arg_idx++;
	            sb.append(fmt.substring(from_pos, pos));
	            sb.append(v);
	            from_pos = pos + 2;
	        }
	        else {
	            // args에 기존 %s을 치환할 인자가 없으면 입력된 fmt 문자열을 그대로 반환한다.
	            sb.append(fmt.substring(from_pos, length));
	            break;
	        }
	    }

	    return sb;
	}
	
	/**
	 * Plain %s templates take the hand-rolled path; any other specifier goes through
	 * String.format.
	 */
	StringBuilder merge(StringBuilder fmt, Object ... args)
	{
		if(isSimpleFormat(fmt))
		{
			return mergeFast(fmt, args);
		}
		else
		{
			return mergeSlow(fmt, args);
		}
	}
}
