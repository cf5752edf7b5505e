/*
 * Relaunches blocked MMS workers: after a 10-second wait it walks mArrBlockList and dispatches
 * each key by the role prefix it contains.
 */
package priralio.js.module.mms;

import priralio.common.module.WatchDogThread;
import priralio.common.util.StatexManager;

import yoyozo.util.Util;

public class MMSWatchDogThread extends WatchDogThread {

	public MMSWatchDogThread(MMSFlint flint) {
		this.mFlint = flint ;
		setName(this.getClass().getSimpleName());
		mLogSys.info("[%s] starts.", getName());
		setStatus(888000);
	}

	@Override
	public void startThread() {
		Util.sleep(10000);
		for(int i=0;i<mArrBlockList.size();i++) {
			String key = mArrBlockList.get(i);
			// For sender and receiver keys, the prefix is removed and the remainder is passed to
			// MMSFlint as an mHtSession key; the other roles use the flint's no-argument
			// launchers.
			if( key.contains(StatexManager.SENDER) ) {
				key = key.replace(StatexManager.SENDER, "");
				((MMSFlint)mFlint).launchSender(key);
			} else if ( key.contains(StatexManager.RECEIVER) ) {
				key = key.replace(StatexManager.RECEIVER, "");
				((MMSFlint)mFlint).launchReceiver(key);
			} else if ( key.contains(StatexManager.CARER) ) {
				mFlint.launchCarer();
			} else if ( key.contains(StatexManager.COLLECTOR) ) {
				mFlint.launchCollector();
			} else if ( key.contains(StatexManager.DLVUPDATER) ) {
				mFlint.launchDlvUpdater();
			} else if ( key.contains(StatexManager.RPTUPDATER) ) {
				mFlint.launchRptUpdater();
			} else {
				mLogSys.error("[%s] unknown key", key);
				// An unrecognised key ends the loop, so later entries in the list are not
				// relaunched.
				return;
			}
			mLogSys.warn("[%s] restart", key);
		}
	}
}
