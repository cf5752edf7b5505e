/*
 * Creates MMS carer, sender and receiver workers and registers each in mStatexManager. The key is
 * a role prefix plus the table sequence, and for senders and receivers it also has "-", the
 * session id and "@" appended. The per-key launchers read a session from mHtSession and return 1
 * when the worker is registered, 0 when the session belongs to another table, and -1 when its id
 * or NPwd is null.
 */
package priralio.js.module.mms;

import java.util.Enumeration;

import priralio.common.module.Flint;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;

public class MMSFlint extends Flint {
	
	public MMSFlint(int table_seq) {
		super(1, table_seq);
	}
	
	@Override
	public void launchCarer() {
		MMSCarer carer = new MMSCarer(mModuleType, mTableSeq);
		mStatexManager.put(StatexManager.CARER+mTableSeq, carer);
	}
	
	public int launchSender(String key) {
		SessionBean session = mHtSession.get(key) ;
		if(session.getId() != null && session.getNPwd() != null) {
			int table_seq = session.getTableSeq();
			if(table_seq != mTableSeq) return 0;
			MMSSender snd = new MMSSender(session, mModuleType);
			mStatexManager.put(StatexManager.SENDER+mTableSeq+"-"+session.getId()+"@", snd);
			return 1;
		}
		return -1;
	}
	
	/**
	 * Walks every session key and stops at the first -1. The result is that of the last key tried,
	 * so an earlier 1 or 0 is not kept.
	 */
	public int launchSender(){
		int n_res = 0 ;
		Enumeration<String> keys = mHtSession.keys();
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			n_res = launchSender(key);
			if(n_res < 0) {
				break;
			}
		}
		return n_res;
	}
	
	public int launchReceiver(String key) {
		SessionBean session = mHtSession.get(key) ;
		if(session.getId() != null && session.getNPwd() != null) {
			int table_seq = session.getTableSeq();
			if(table_seq != mTableSeq) return 0;
			MMSReceiver rcv = new MMSReceiver(session, mModuleType);
			mStatexManager.put(StatexManager.RECEIVER+mTableSeq+"-"+session.getId()+"@", rcv);
			return 1;
		}
		return -1;
	}
	
	public int launchReceiver() {
		int n_res = 0;
		Enumeration<String> keys = mHtSession.keys();
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			n_res = launchReceiver(key);
			if(n_res < 0) {
				break;
		    }
		}
		return n_res ;
	}
}
