/*
 * Builds SMS sender and receiver objects for the sessions in mHtSession by reflection. Each class
 * is chosen from the session's class id, or from ConfigInfo.EXTEND_CLASS when extend classes are
 * on, and each new object is stored in mStatexManager under a SENDER or RECEIVER key made of the
 * table sequence and session id. The single-key methods return 1 when an object is stored, 0 when
 * a session is skipped, and a negative code on failure. The no-argument variants walk every
 * session, and SMSWatchDogThread calls the single-key methods again to restart blocked entries.
 */
package priralio.sms.module;

import java.lang.reflect.Constructor;
import java.util.Enumeration;

import priralio.common.conf.ConfigInfo;
import priralio.common.module.Flint;
import priralio.common.module.Receiver;
import priralio.common.module.Sender;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;
import priralio.sms.vendor.SMSARREOV2Sender;
import priralio.sms.vendor.SMSARREOV3Receiver;
import priralio.sms.vendor.SMSARREOV3Sender;
import priralio.sms.vendor.SMSInfobankReceiver;
import priralio.sms.vendor.SMSInfobankSender;
import priralio.sms.vendor.SMSKskyBReceiver;
import priralio.sms.vendor.SMSKskyBSender;
import priralio.sms.vendor.SMSLGUReceiver;
import priralio.sms.vendor.SMSLGUSender;
import priralio.sms.vendor.SMSSKNReceiver;
import priralio.sms.vendor.SMSSKNSender;
import priralio.sms.vendor.SMSXroshotReceiver;
import priralio.sms.vendor.SMSXroshotSender;

public class SMSFlint extends Flint 
{
	public SMSFlint(int module_type, int table_seq)      { super(module_type, table_seq);    }

	/**
	 * The key must name a session in mHtSession, because the lookup runs before the try. Returns
	 * -1 for a missing id, password or extend class name, 0 for a session of another table, -2 for
	 * no constructor, -3 for an unlisted class id, -4 for any exception, and 1 once stored.
	 */
	public int launchSender(String key)
	{
		SessionBean session = mHtSession.get(key);
		if(session.getId() == null || session.getNPwd() == null)
		{
			return -1;
		}
		
		Sender snd = null;
		Object[] args = {session, mModuleType };
		try
		{
			int table_seq = session.getTableSeq();
			if(table_seq != mTableSeq)
			{
				return 0;
			}
			
			String class_id = session.getClassId();
			// With module name "sms" and class id "LGU", this gives
			// priralio.sms.vendor.SMSLGUSender.
			String class_name = "priralio."+mModuleName.toLowerCase()+".vendor."+mModuleName.toUpperCase()+class_id+"Sender";
			
			// With extend classes on, the built name is dropped and the config is read under
			// module name plus "SENDER", for example "SMSSENDER". The class id then plays no part
			// in the name or the cast.
			if(ConfigInfo.IS_AGENT_USE_EXTEND_CLASS)
			{
				class_name = ConfigInfo.EXTEND_CLASS.get(mModuleName.toUpperCase()+"Sender".toUpperCase());
				if(class_name == null)
				{
					mLogSys.error("[SM-3002]can't load extend_class.");
					return -1;
				}
			}
			
			Constructor constructor = getConstructor(class_name);
			if(constructor == null)
			{
				return -2;
			}
			
			// A constructor can be found for a class id outside this list, yet the chain still
			// returns -3 without making an instance.
			if(ConfigInfo.IS_AGENT_USE_EXTEND_CLASS)
			{
				snd = (Sender) constructor.newInstance(args);			
			}
			else if("LGU".equals(class_id))
			{
				snd = (SMSLGUSender) constructor.newInstance(args);
			}
			else if("SKN".equals(class_id))
			{
				snd = (SMSSKNSender) constructor.newInstance(args);
			}
			else if("Xroshot".equals(class_id))
			{
				snd = (SMSXroshotSender) constructor.newInstance(args);
			}
			else if("ARREOV2".equals(class_id))
			{
				snd = (SMSARREOV2Sender) constructor.newInstance(args);
			}
			else if("ARREOV3".equals(class_id))
			{
				snd = (SMSARREOV3Sender) constructor.newInstance(args);
			}
			else if("KskyB".equals(class_id))
			{
				snd = (SMSKskyBSender) constructor.newInstance(args);
			}
			else if("Infobank".equals(class_id))
			{
				snd = (SMSInfobankSender) constructor.newInstance(args);
			}
			else
			{
				return -3;
			}

			// With table sequence 3 and id "abc", the key is the SENDER prefix followed by
			// "3-abc@". The watchdog strips that prefix and passes the rest back as the key.
			mStatexManager.put(
					StatexManager.SENDER+mTableSeq+"-"+session.getId()+"@"
					, snd);
			
			return 1;
		}
		catch(Exception e)
		{
			mLogSys.error("[SM-4001]can't load sender. err=[%s] session=[%s]", e, session);
			return -4;
		}
	}

	/**
	 * Returns the last call's result, so two sessions giving 1 then 0 return 0. It stops at the
	 * first negative result, which leaves later sessions unlaunched; with no sessions it returns
	 * 0.
	 */
	public int launchSender()
	{
		int    n_res = 0;
		String key   = null;

		Enumeration<String> keys = mHtSession.keys();
		while(keys.hasMoreElements())
		{
			key = keys.nextElement();
			n_res = launchSender(key);
			if(n_res < 0)
			{
				break;
			}
		}
		
		return n_res;
	}

	/**
	 * Works like launchSender(key), except that a missing constructor returns 0 instead of -2 and
	 * class id "ARREO" is mapped to the V3 receiver.
	 */
	public int launchReceiver(String key)
	{
		SessionBean session = mHtSession.get(key);
		if(session.getId() == null || session.getNPwd() == null)
		{
			return -1;
		}
		
		Receiver rcv = null;
		Object[] args = {session, mModuleType };
		try
		{
			int table_seq = session.getTableSeq();
			if(table_seq != mTableSeq)
			{
				return 0;
			}
			
			String class_id = session.getClassId();
			String class_name = "priralio."+mModuleName.toLowerCase()+".vendor."+mModuleName.toUpperCase()+class_id+"Receiver";
			// Class id "ARREO" becomes priralio.sms.vendor.SMSARREOV3Receiver, which the ARREOV3
			// branch below also accepts.
			if("ARREO".equals(class_id))
			{
				class_name = "priralio."+mModuleName.toLowerCase()+".vendor."+mModuleName.toUpperCase()+class_id+"V3"+"Receiver";
			}

			if(ConfigInfo.IS_AGENT_USE_EXTEND_CLASS)
			{
				class_name = ConfigInfo.EXTEND_CLASS.get(mModuleName.toUpperCase()+"Receiver".toUpperCase());
				if(class_name == null)
				{
					mLogSys.error("[SM-3002]can't load extend_class.");
					return -1;
				}
			}
			
			Constructor constructor = getConstructor(class_name);
			if(constructor == null)
			{
				return 0; // 수신 클래스가 없는 class id (ARREOV2: 리포트는 sender 소켓으로 온다) 는 띄우지 않는다
			}
			
			if(ConfigInfo.IS_AGENT_USE_EXTEND_CLASS)
			{
				rcv = (Receiver) constructor.newInstance(args);
			}
			else if("LGU".equals(class_id))
			{
				rcv = (SMSLGUReceiver) constructor.newInstance(args);
			}
			else if("SKN".equals(class_id))
			{
				rcv = (SMSSKNReceiver) constructor.newInstance(args);
			}
			else if("Xroshot".equals(class_id))
			{
				rcv = (SMSXroshotReceiver) constructor.newInstance(args);
			}
			else if("ARREOV3".equals(class_id) || "ARREO".equals(class_id))
			{
				rcv = (SMSARREOV3Receiver) constructor.newInstance(args);
			}
			else if("KskyB".equals(class_id))
			{
				rcv = (SMSKskyBReceiver) constructor.newInstance(args);
			}
			else if("Infobank".equals(class_id))
			{
				rcv = (SMSInfobankReceiver) constructor.newInstance(args);
			}
			else
			{
				return -3;
			}

			// Stored under the RECEIVER prefix, so the watchdog routes a restart of this entry
			// back to launchReceiver.
			mStatexManager.put(
					StatexManager.RECEIVER+mTableSeq+"-"+session.getId()+"@"
					, rcv);
			
			return 1;
		}
		catch(Exception e)
		{
			mLogSys.error("[SM-4001]can't load receiver. err=[%s] session=[%s]", e, session);
			return -4;
		}
	}
	
	/**
	 * Same walk and early stop as launchSender(), so the result reflects only the last session
	 * tried.
	 */
	public int launchReceiver()
	{
		int    n_res = 0;
		String key   = null;

		Enumeration<String> keys = mHtSession.keys();
		while(keys.hasMoreElements())
		{
			key = keys.nextElement();
			n_res = launchReceiver(key);
			if(n_res < 0)
			{
				break;
			}
		}
		
		return n_res;
	}

}
