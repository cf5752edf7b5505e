/*
 * Plays the receiving end of an SMS relay link. After a 2000 ms pause, run fetches this id's
 * report table from sim and closes the link if there is none. Otherwise it loops: when reports are
 * pending, burstReports sends one, removes it and waits for an acknowledgement; when none are
 * pending, it just handles the next incoming message. The loop ends once handleAck returns -1.
 */
package priralio.common.api.kskyb;

import java.util.Enumeration;
import java.util.Hashtable;

import yoyozo.log.Logx;
import yoyozo.util.SpeedGun;
import yoyozo.util.Timex;
import yoyozo.util.Util;

class KskyBSMSDummyReceiver implements Runnable {

	simSMS sim = null;
	String mID="";
	Hashtable<String,Hashtable<String,String>> mReports = null;
	KskyBSMSPacket mNet = null;
	Logx mLog = null; 
	
	public KskyBSMSDummyReceiver(simSMS sim, String id, KskyBSMSPacket net) {
		this.sim = sim;
		this.mID = id;
		this.mNet = net;
		
		this.mLog = new Logx(".", mID+"-RECV.log", "[HH:mm:ss:SSS]");
		this.mLog.setDivideDayYN(true);
		this.mLog.level("CONSOLE");
		this.mLog.info(getClass().getSimpleName()+" starts. id=["+mID+"]");
		// 10000 ms socket timeout, shorter than the sender's 15000.
		this.mNet.setSoTimeOut(10000);
	}

	public void run() {

		Util.sleep(2000);
		
		mReports = sim.getReport(mID);
		if( mReports==null ) {
			mLog.warn("unregistered id=[{}]", mID);
			mNet.close();
			return;
		}

		int n_res = 0;
		while( true ){
			if( mReports.size()>0 ) {
				n_res = burstReports();
			}else{
				n_res = handleAck();
			}
			if( n_res<0 ) break;
		}
		mNet.close();
	}
	
	int burstReports() {
		
		String key = null;
		int n_res = 0;
		// handleAck returns only 0 or -1, never 2, so this loop stops after the first report. run
		// then calls again while entries remain.
		Enumeration<String> keys = mReports.keys();
		Hashtable<String,String> report = null; 
		while( keys.hasMoreElements() ) {
			key = keys.nextElement();
			report = mReports.get( key );
			
			// Saved so that handleAck can log which key the acknowledgement "6" belongs to.
			mLastSentKey = report.get("KEY");
			report.put("DELIVERTIME", (System.currentTimeMillis()/1000)+"");
			String msgType = report.get("TYPE");
										
			mNet.sendRptReq(mLastSentKey, report.get("MOBILECOM"), Timex.toFormat14(), report.get("RESULT"));
			mLog.info("RPT K=[{}] D=[{}] T=[{}] R=[{}]", mLastSentKey, report.get("DSTADDR"), report.get("MOBILECOM"), report.get("RESULT") );
			
			// Removed before the acknowledgement arrives, so a report whose acknowledgement never
			// comes is not sent again.
			mReports.remove(key);
			
			
			n_res = handleAck();
			if( n_res != 2 ) break;
		}
		return n_res;
			
	}


	SpeedGun sg = new SpeedGun();
	String 	mLastSentKey = "";
	int handleAck( ) {
		String type = mNet.waitMessage();
		if( type.equals("6") ) {
			mLog.info("RAK K=[{}]", mLastSentKey);
			return 0;
		}
		if( type.equalsIgnoreCase("8") ){
			mLog.info("Relay PONG T=[SEND] U=[{}]", mID);
			return 0;					
		}
		// A timeout returns 0 even after the close, so run keeps looping.
		if( type.equals("TIMEOUT")){
			if(System.currentTimeMillis()-mNet.getLastUsedTime()>120*1000) {
				mLog.error("timeout err=[{}]. close()", mNet.getErrMsg());
				mNet.close();
			}
		}else{
			// any other message on a live, idle link is answered as a link check
			if( mNet.isConnected() && (System.currentTimeMillis()-mNet.getLastUsedTime())>3000 ) {
				mNet.sendLinkCheckResReceiver();
				mLog.info("Relay PING T=[RECV] U=[{}]", mID);
				return 0;
			}
			mLog.info("[WARN] invalid type=["+type+"] err=["+mNet.getErrMsg()+"]");		
			return -1;
		}

		return 0;
	}
}
