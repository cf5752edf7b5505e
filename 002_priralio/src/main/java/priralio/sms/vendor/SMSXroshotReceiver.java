/*
 * Receives Xroshot reports for one session once preparation has found both a connected
 * XroshotPacket, supplied through setSession, and this session's SMSXroshotSender in the sender
 * table. preparation must return 0 before doNormal runs, because doNormal and doAbnormalForPacket
 * dereference mMas and mSender without null checks. While the packet stays connected and the
 * sender reports 888000, doNormal just sleeps; otherwise it drops both references and returns to
 * 888006.
 */
package priralio.sms.vendor;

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

public class SMSXroshotReceiver extends Receiver {
	XroshotPacket mMas = null;
	Que<Element> mRptQue = new Que<Element>();
	SMSXroshotSender mSender = null;

	public SMSXroshotReceiver(SessionBean session, int module_type) {
		super(session, module_type);
		mClassId = "Xroshot";
		mLogSys.info(this.getClass().getSimpleName() + "=[%s] starts.",
				mSession.getId());
		setStatus(888006);
	}

	public void setSession(XroshotPacket mas) {
		mMas = mas;
	}

	public int pushQue(Element packet) {
		return mRptQue.push(packet);
	}

	@Override
	public void doNormal() {
		if (mMas.isConnected()
				&& mSender.getStatus() == 888000) {
			Util.sleep(1000);
		} else {
			// Clearing both references forces preparation to fail until setSession supplies a new
			// packet and the sender lookup succeeds again.
			mMas = null;
			mSender = null;
			setStatus(888006);
		}
	}

	@Override
	public int doAbnormalForPacket() {
		// Mirrors doNormal's reset condition: -1 when either check fails, 1 otherwise.
		if (!mMas.isConnected()
				|| mSender.getStatus() != 888000)
			return -1;
		return 1;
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

	}

	@Override
	@SuppressWarnings("unchecked")
	public int preparation() {
		if (mMas == null) {
			mLogSys.warn("[%s] waiting for initialize", mSession.getId());

			// The sleep before returning -1 spaces out retries while waiting.
			Util.sleep(3000);
			return -1;
		}

		Hashtable<String, Sender> ht_senders = ((Hashtable<String, Sender>) ResourceManager
				.getStatexManager(mModuleName, mSession.getTableSeq())
				.getStatexs(StatexManager.SENDER));

		// find the sender thread belonging to this session
		if (ht_senders != null) {
			Enumeration<String> senders = ht_senders.keys();
			while (senders.hasMoreElements()) {
				String key = senders.nextElement();
				// Matches by substring, taking the first key in enumeration order that contains
				// the session id.
				if (key.contains(mSession.getId())) {
					mSender = (SMSXroshotSender) ht_senders.get(key);
					break;
				}
			}
		}

		if (mSender == null) {
			mLogSys.warn("[%s] waiting for sender thread", mSession.getId());

			Util.sleep(1000);
			return -1;
		}

		return 0;
	}

}
