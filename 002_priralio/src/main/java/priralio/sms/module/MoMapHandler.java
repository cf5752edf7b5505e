/*
 * Handles one incoming MO message against mapping rows. handleMO selects the matching rows from
 * the configured MO map table. For each row it may insert alarm SMS messages for the day and night
 * receiver lists, and an auto-reply to the MO sender that is then recorded on the MO table. All
 * outgoing messages go through insertSMS. The two TimeChecker fields are shared across rows and
 * calls and are reset by setTime before each check.
 */
package priralio.sms.module;

import java.util.HashMap;
import java.util.List;

import priralio.common.db.DBLogicMyBatis;
import priralio.common.db.field.SMSDBField;
import priralio.common.util.TimeChecker;

import yoyozo.logx.LogPool;
import yoyozo.util.Timex;
import yoyozo.util.Util;

public class MoMapHandler
{
	DBLogicMyBatis mDBLogic = null;
	
	public MoMapHandler(DBLogicMyBatis dbLogic)
	{
		this.mDBLogic = dbLogic; 
	}
	/**
	 * Writes TNAME into the caller's map. Returns the row count, 0 when nothing matches, or -1 if
	 * the select fails.
	 */
	public int handleMO(HashMap<String, String> mo_data)
	{
		mo_data.put("TNAME", mDBLogic.moMapTableName);
		List<HashMap<String, String>> list = mDBLogic.select("select_from_mo_map_table", mo_data);
		if(list == null)
		{
			LogPool.getSysLogger().error("[SM-1003]can't select mo map. err=[%s]",mDBLogic.getErrMsg());
			return -1;
		}
		
		for(int i=0; i<list.size(); i++)
		{
			// Alarm and auto-reply are decided independently, so one row can trigger both.
			handleAlarm(mo_data, list.get(i));
			handleAutoReply(mo_data, list.get(i));
		}
		return list.size();
	}

	TimeChecker mDayTimeChecker = new TimeChecker();
	TimeChecker mNightTimeChecker = new TimeChecker();
	
	int handleAlarm(HashMap<String, String> mo_data, HashMap<String, String> map_data)
	{
		if("Y".equalsIgnoreCase(map_data.get("ALARM_YN")) == false)
		{
			return 0;
		}
		
		mDayTimeChecker.setTime(map_data.get("ALARM_DAY_TIME"));
		mNightTimeChecker.setTime(map_data.get("ALARM_NIGHT_TIME"));
		
		// The day and night windows are checked separately; if both allow the current time, the
		// alarm goes to both lists.
		if(mDayTimeChecker.isAllowedTime())
		{
			handleAlarmAndSendSMS(map_data.get("ALARM_DAY_RECEIVERS"), map_data.get("ALARM_DAY_SENDER"), map_data.get("ALARM_MSG"));
		}
		
		if(mNightTimeChecker.isAllowedTime())
		{
			handleAlarmAndSendSMS(map_data.get("ALARM_NIGHT_RECEIVERS"), map_data.get("ALARM_NIGHT_SENDER"), map_data.get("ALARM_MSG"));
		}
						
		return 0;
	}

	int handleAlarmAndSendSMS(String receiver_list, String sender, String msg)
	{
		// Receivers are comma-separated; an entry whose Util.getNumbers result is shorter than 10
		// characters is skipped.
		String[] receivers = Util.explode(receiver_list, ",");
		for(int i=0; i<receivers.length; i++)
		{
			String dstaddr = Util.getNumbers(receivers[i]);
			if(dstaddr.length() < 10)
			{
				continue;
			}
			
			insertSMS(dstaddr, sender, msg);
		}
		return 0;
	}
	
	/**
	 * Inserts one SMS row with the current 14-character timestamp, send status "0" and message
	 * type "0". It returns 0 whether or not the insert succeeds; a failure is only logged.
	 */
	int insertSMS(String dstaddr, String sender, String msg)
	{
		int n_res = 0;
    	HashMap<String,String> data = new HashMap<String,String>();
    	data.clear();
    	String query_id = "insert_into_sms_table";
    	String [] param = {
    			Timex.toFormat14(), "0", "0", dstaddr, sender, msg
			};
		data.put(SMSDBField.TR_SENDDATE, param[0]);
		data.put(SMSDBField.TR_SENDSTAT, param[1]);
		data.put(SMSDBField.TR_MSGTYPE, param[2]);
		data.put(SMSDBField.TR_PHONE, param[3]);
		data.put(SMSDBField.TR_CALLBACK, param[4]);
		data.put(SMSDBField.TR_MSG, param[5]);
		n_res = mDBLogic.update(query_id,data);
		if(n_res < 0)
		{
			LogPool.getSysLogger().error("[SM-1003]can't insert SMS. data=[%s] err=[%s]", data, mDBLogic.getErrMsg());
		}
		
		return 0;
	}

	
	int handleAutoReply(HashMap<String, String> mo_data, HashMap<String, String> map_data)
	{
		if("Y".equalsIgnoreCase(map_data.get("AUTO_REPLAY_YN")) == false)
		{
			return 0;
		}

		String msg = map_data.get("AUTO_REPLAY_MSG"); 
		// The reply goes to the MO sender with the MO number as the callback. The MO row, keyed by
		// MO_SN, is then marked status "1" with the reply time and message.
		int n_res = insertSMS(mo_data.get("MO_SENDER"), mo_data.get("MO_NUMBER"), msg);
		if(n_res < 0)
		{
			LogPool.getSysLogger().error("[SM-1003]can't auto reply." );
			return -1;
		}
		
		HashMap<String,String> data = new HashMap<String,String>();
		String query_id = "update_on_mo_table";
		data.put("MO_STATUS",     "1");
		data.put("MO_REPLY_DATE", Timex.toFormat14());
		data.put("MO_REPLY_MSG",  msg);
		data.put("MO_SN",         mo_data.get("MO_SN"));
		n_res = mDBLogic.update(query_id,data);
		if(n_res < 0)
		{
			LogPool.getSysLogger().error("[SM-1003]can't reply info. err=[%s]", mDBLogic.getErrMsg());
		}
		return 0;
	}
}
