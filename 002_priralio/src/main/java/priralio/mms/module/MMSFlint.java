/*
 * Creates the MMS modules for one table. For each session in mHtSession whose table number
 * matches, it builds a Sender or Receiver by reflection and registers it in mStatexManager under a
 * key made from the table number and session id. The class name is either built from the module
 * name and the session's class id or, when extended classes are enabled, read from EXTEND_CLASS.
 * The no-argument launch methods run the per-session ones over every session and stop at the first
 * negative result.
 */
package priralio.mms.module;

import java.lang.reflect.Constructor;
import java.util.Enumeration;

import priralio.common.conf.ConfigInfo;
import priralio.common.module.Flint;
import priralio.common.module.Receiver;
import priralio.common.module.Sender;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;
import priralio.mms.vendor.MMSARREOSender;
import priralio.mms.vendor.MMSInfobankReceiver;
import priralio.mms.vendor.MMSInfobankSender;
import priralio.mms.vendor.MMSKskyBReceiver;
import priralio.mms.vendor.MMSKskyBSender;
import priralio.mms.vendor.MMSLGU2Receiver;
import priralio.mms.vendor.MMSLGU2Sender;
import priralio.mms.vendor.MMSLGUReceiver;
import priralio.mms.vendor.MMSLGUSender;
import priralio.mms.vendor.MMSSKNReceiver;
import priralio.mms.vendor.MMSSKNSender;
import priralio.mms.vendor.MMSXroshotReceiver;
import priralio.mms.vendor.MMSXroshotSender;

/**
 * MMSFlint.java
 * 
 * MMS 서비스의 각 Flint를 생성 및 실행하는 Flint class.
 *
 */
public class MMSFlint extends Flint {

	public MMSFlint(int module_type, int table_seq) {
		super(module_type, table_seq);

	}

	@Override
	public void launchCarer() {
		MMSCarer carer = new MMSCarer(mModuleType, mTableSeq);
		mStatexManager.put(StatexManager.CARER + mTableSeq, carer);
	}

	/**
	 * Returns 1 when a sender is registered and 0 when the session belongs to another table. It
	 * returns -1 for a missing id, password or extend class, -2 for no constructor, -3 for an
	 * unlisted class id, and -4 for any exception.
	 */
	public int launchSender(String key) {
		
		SessionBean session = mHtSession.get(key);
		 
		if (session.getId() == null || session.getNPwd() == null) {
			return -1;
		}
		Sender snd = null;
		Object[] args = { session, mModuleType };

		try {
			int table_seq = session.getTableSeq();
			if (table_seq != mTableSeq) {
				return 0;
			}
			String class_id = session.getClassId();
			// If mModuleName is "mms" and class_id is "LGU", this gives
			// "priralio.mms.vendor.MMSLGUSender".
			String class_name = "priralio." + mModuleName.toLowerCase() + ".vendor." + mModuleName.toUpperCase() + class_id + "Sender"; 

			if (ConfigInfo.IS_AGENT_USE_EXTEND_CLASS) {
				// The key is "MMS" plus "SENDER", so one extend class serves every session
				// regardless of its class id.
				class_name = ConfigInfo.EXTEND_CLASS.get(mModuleName.toUpperCase()+"Sender".toUpperCase());

				if (class_name == null) {
					mLogSys.error("[MM-3002]can't load extend_class.");
					return -1;
				}
			} 
			
			Constructor constructor = getConstructor(class_name);
			if (constructor == null) {
				return -2;
			}

			if (ConfigInfo.IS_AGENT_USE_EXTEND_CLASS) {	
				snd = (Sender) constructor.newInstance(args); 
			} else {
				// Without extend classes, only these seven class ids are accepted. Any other id
				// returns -3 even if a matching constructor was found.
				if ("LGU".equals(class_id)) {
					snd = (MMSLGUSender) constructor.newInstance(args);
			
				} else if ("LGU2".equals(class_id)) {
					snd = (MMSLGU2Sender) constructor.newInstance(args);
				} else if ("SKN".equals(class_id)) {			
					snd = (MMSSKNSender) constructor.newInstance(args);
				
				} else if ("Xroshot".equals(class_id)) {
					snd = (MMSXroshotSender) constructor.newInstance(args);
				} else if ("ARREO".equals(class_id)) {
					snd = (MMSARREOSender) constructor.newInstance(args);
				} else if ("KskyB".equals(class_id)) {
					snd = (MMSKskyBSender) constructor.newInstance(args);
				} else if ("Infobank".equals(class_id)) {
					snd = (MMSInfobankSender) constructor.newInstance(args);
				} else {		
					return -3;
				}
			}
			
			// With table 1 and session id "abc", the key is SENDER followed by "1-abc@", so each
			// session gets its own entry.
			mStatexManager.put(StatexManager.SENDER + mTableSeq + "-" + session.getId() + "@", snd);

		} catch (Exception e) {
			mLogSys.error("[MM-4001]can't load sender. err=[%s] session=[%s]", e, session);
			return -4;
		}

		return 1;
	
	}
	
	/**
	 * n_res holds only the last session's result, so after successes it can end as 0 if the last
	 * session belongs to another table, and with no sessions it is 0. MMSMain treats only negative
	 * values as failure.
	 */
	public int launchSender() {
		
		int n_res = 0;
		Enumeration<String> keys = mHtSession.keys();

		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			n_res = launchSender(key);
			if (n_res < 0) {
				break;
			}
		}

		return n_res;
	}
	
	public int launchReceiver(String key) {
		
		SessionBean session = mHtSession.get(key);
		 
		if (session.getId() == null || session.getNPwd() == null) {
			return -1;
		}
		Receiver rcv = null;
		Object[] args = { session, mModuleType };

		try {
			int table_seq = session.getTableSeq();
			if (table_seq != mTableSeq) {
				return 0;
			}
			String class_id = session.getClassId();
			String class_name = "priralio." + mModuleName.toLowerCase() + ".vendor." + mModuleName.toUpperCase() + class_id + "Receiver"; 

			if (ConfigInfo.IS_AGENT_USE_EXTEND_CLASS) {
				class_name = ConfigInfo.EXTEND_CLASS.get(mModuleName.toUpperCase()+"Receiver".toUpperCase());

				if (class_name == null) {
					mLogSys.error("[MM-3002]can't load extend_class.");
					return -1;
				}
			} 
			
			Constructor constructor = getConstructor(class_name);
			// Unlike launchSender, which returns -2 when no constructor is found, this case gives
			// 0, so the caller keeps going.
			if (constructor == null) {
				return 0; // 수신 클래스가 없는 class id (ARREO: 리포트는 sender 소켓으로 온다) 는 띄우지 않는다
			}

			if (ConfigInfo.IS_AGENT_USE_EXTEND_CLASS) {	
				rcv = (Receiver) constructor.newInstance(args); 
			} else {
				// Six ids are listed here. ARREO is not among them, so an ARREO receiver class
				// that does load still returns -3.
				if ("LGU".equals(class_id)) {
					rcv = (MMSLGUReceiver) constructor.newInstance(args);
			
				} else if ("LGU2".equals(class_id)) {
					rcv = (MMSLGU2Receiver) constructor.newInstance(args);
				} else if ("Xroshot".equals(class_id)) {
					rcv = (MMSXroshotReceiver) constructor.newInstance(args);
				} else if ("SKN".equals(class_id)) {			
					rcv = (MMSSKNReceiver) constructor.newInstance(args);
				} else if ("KskyB".equals(class_id)) {
					rcv = (MMSKskyBReceiver) constructor.newInstance(args);
				} else if ("Infobank".equals(class_id)) {
					rcv = (MMSInfobankReceiver) constructor.newInstance(args);
				} else {		
					return -3;
				}
			}
			
			mStatexManager.put(StatexManager.RECEIVER + mTableSeq + "-" + session.getId() + "@", rcv);

		} catch (Exception e) {
			mLogSys.error("[MM-4001]can't load receiver. err=[%s] session=[%s]", e, session);
			return -4;
		}

		return 1;
	
	}

	
	/**
	 * Stops at the first negative result and otherwise returns the last session's result, as
	 * launchSender does.
	 */
	public int launchReceiver() {
		
		int n_res = 0;
		Enumeration<String> keys = mHtSession.keys();

		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			n_res = launchReceiver(key);
			if (n_res < 0) {
				break;
			}
		}

		return n_res;
	}
}
