/*
 * Sends the stored reports for one client id over a KskyBMMSPacket connection and reads the peer's
 * replies. run waits two seconds and fetches the shared table from simMMS.getReport. It then
 * loops: with no reports it waits for one message through handleAck, otherwise burstReports sends
 * reports, reading one reply after each. The loop ends when either call returns a negative value,
 * and the connection is then closed. Log lines go to the console and to a daily-divided file named
 * after the id.
 */
package priralio.common.api.kskyb;

import java.util.Enumeration;
import java.util.Hashtable;

import yoyozo.log.Logx;
import yoyozo.util.SpeedGun;
import yoyozo.util.Timex;
import yoyozo.util.Util;

/**
 * 이 클래스는 HashTable 내의 정보를 참조해서 Report 를 처리한다.
 */
class KskyBMMSDummyReceiver implements Runnable{

	simMMS M = null;
	String mID = "";
	Hashtable<String, Hashtable<String, String>> mReports = null;
	KskyBMMSPacket mNet = null;
	Logx mLog = null;

	public KskyBMMSDummyReceiver(simMMS m, String id, KskyBMMSPacket net){
		this.M = m;
		this.mID = id;
		this.mNet = net;

		mLog = new Logx(".", mID + "-RECV.log", "[HH:mm:ss:SSS]");
		mLog.setDivideDayYN(true);
		mLog.level("CONSOLE");	
		mLog.info(getClass().getSimpleName() +  " starts. id=[" + mID + "]");
		
		// Reads wait at most 15 seconds before waitMessage returns, so the loop keeps cycling
		// while idle.
		mNet.setSoTimeOut(15*1000);
	}

	public void run() {

		Util.sleep(2000);
		mReports = M.getReport(mID);
		if ( mReports == null ) {
			mLog.warn("unregistered id=[{}]",new Object[] { mID });
			mNet.close();
			return;
		}

		while ( true ) {
			int n_res = 0;
			if ( mReports.size() <= 0 ) {
				n_res = handleAck();
				if ( n_res < 0 ) {
					break;
				}
			} else {
				n_res = burstReports();
				if ( n_res < 0 ) {
					break;
				}
			}
		}

		mNet.close();
	}


	/**
	 * Because handleAck as shown returns only 0 or -1, the n_res != 2 check ends this after the
	 * first report; run then calls it again while reports remain.
	 */
	int burstReports() {

		int n_res=0;
		Enumeration<String> keys = mReports.keys();
		Hashtable<String, String> report = null;

		while ( keys.hasMoreElements() ) {
			String key = keys.nextElement();
			report = mReports.get(key);

			// Kept in a field so the ACK branch of handleAck can log the key of the report just
			// sent.
			mLastSentKey= report.get("KEY");
			report.put("DELIVERTIME",System.currentTimeMillis()/1000 +"");
		    String msgType = report.get("TYPE");
		    String reportType = "0";
		    if(msgType.equals("MMS")){
		        reportType="2";
		    }
			mNet.ReportReq(
					mLastSentKey,
					report.get("RESULT"),
					Timex.toFormat14(),
					"",
					report.get("MOBILECOM"));

		     mLog.info("RPT K=[{}] D=[{}] T=[{}] R=[{}]",
		            new Object[] {
		                mLastSentKey,
		                report.get("DSTADDR"),
		                report.get("MOBILECOM"),
		                report.get("RESULT")});

			// Removed right after sending, so each report is sent once whatever reply follows.
			mReports.remove(key);

			n_res = handleAck();
			if (n_res != 2 ) {
				break;
			}
		}
		return n_res;
	}

	SpeedGun sg = new SpeedGun();
	String mLastSentKey = "";


	/**
	 *
	 * 에러발생시 -1, 그 외에는 0을 return 한다.
	 * @return
	 */
	int handleAck() {

		String type = mNet.waitMessage();
		if ( type.equals("ACK") ) {
			
			mLog.info("RAK K=[{}]",
					new Object[] { mLastSentKey});
			
		} else if ( type.equalsIgnoreCase("PONG") ) {

            mLog.info("Relay PONG T=[SEND] U=[{}]",
                    new Object[] { mID });      			
			
		} else if ( type.equals(-100) ) {
			if ( System.currentTimeMillis() - mNet.getLastUsedTime() > 120000 ) {
				mLog.error("timeout err=[{}]. close()",
						new Object[] { mNet.getErrMsg() });
				mNet.close();
			}
		} else {
			// An unexpected message ends the session with -1 when the connection is down or was
			// used within 3000 ms. Otherwise, e.g. connected and last used 5000 ms ago, it sends
			// Ping("0000") and returns 0.
			if ( !mNet.isConnected() || System.currentTimeMillis() - mNet.getLastUsedTime() <= 3000 ) {
				mLog.info("[WARN] invalid type=[" + type + "] err=[" + mNet.getErrMsg() + "]");
				return -1;
			}
			mNet.Ping("0000");

            mLog.info("Relay PING T=[RECV] U=[{}]",
                    new Object[] { mID } );            
		}
		return 0;
	}
}
