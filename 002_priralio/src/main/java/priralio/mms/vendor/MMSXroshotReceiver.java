/*
 * Does not own a connection: setSession supplies a shared XroshotPacket, and preparation locates
 * the matching sender thread. Until both exist, preparation sleeps and returns -1. doNormal then
 * just sleeps while the packet is connected and the sender reports status 888000. Otherwise it
 * drops both references and returns to status 888006. Reports handed in through pushQue go to
 * mRptQue.
 */
package priralio.mms.vendor;

import java.util.Enumeration;
import java.util.Hashtable;

import priralio.common.api.xroshot.XroshotPacket;
import priralio.common.module.Receiver;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.util.SessionBean;
import priralio.common.util.StatexManager;

import org.jdom.Element;

import yoyozo.queue.Que;
import yoyozo.util.Util;

public class MMSXroshotReceiver extends Receiver {
	XroshotPacket mMas=null;
	Que<Element> mRptQue = new Que<Element>();
	MMSXroshotSender mSender = null;
	public MMSXroshotReceiver(SessionBean session, int module_type) {
		super(session,module_type);
		mClassId = "Xroshot";
		mLogSys.info(this.getClass().getSimpleName()+"=[%s] starts.",mSession.getId());
		setStatus(888006);
	}
	public void setSession(XroshotPacket mas) {
		this.mMas = mas;
	}
	public int pushQue(Element element) {
		return mRptQue.push(element);
	}
	@Override
	public void doNormal() {
		// On loss of connection or sender health, both references are cleared, so preparation must
		// find them again.
		if(mMas.isConnected() && mSender.getStatus() == 888000 ) {
			Util.sleep(1000);
		} else {
			mMas = null;
			mSender = null;
			setStatus(888006);
		}
	}

	@Override
	public int doAbnormalForPacket() {
		// Reconnection only reports whether the shared connection and sender are still healthy;
		// nothing is reopened here.
		if(mMas.isConnected() && mSender.getStatus() == 888000 ) {
			return 1;
		} else {
			return -1;
		}
	}
	@Override
	public long getLastUsedTime() {
		return mMas.getLastUsedTime();
	}
	public boolean isConnected() {
		return mMas.isConnected();
	}
	
	@Override
	public void close() {
		// Xroshot don't need this method
	}
	@Override
	public int preparation() {
		if(mMas == null) {
			mLogSys.warn("[%s] waiting for initialize",mSession.getId());
			Util.sleep(3000);
			return -1;
		}
		Hashtable<String,Sender> ht_senders=(Hashtable<String,Sender>)
						ResourceManager.getStatexManager(mModuleName,mSession.getTableSeq()).getStatexs(StatexManager.SENDER);
		if(ht_senders != null) {
			for(Enumeration<String> keys=ht_senders.keys();keys.hasMoreElements();) {
				String key=keys.nextElement();
				// The first sender whose key contains the session id is taken, and the cast
				// assumes it is an MMSXroshotSender.
				if(key.contains(mSession.getId())) {
					mSender=(MMSXroshotSender)ht_senders.get(key);
					break;
				}				
			}
		}
		// Returns 0 only once both the packet and the sender are present.
		if(mSender == null) {
			mLogSys.warn("[%s] waiting for sender thread",mSession.getId());
			Util.sleep(1000);
			return -1;			
		}
		return 0;
	}
	
}
