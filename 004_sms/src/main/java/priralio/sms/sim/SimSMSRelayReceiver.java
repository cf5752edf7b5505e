/*
 * Serves one "R" session. After a 3000 ms pause it takes the shared report table for its user id
 * and loops: it sends pending reports when the table is non-empty and otherwise handles one
 * incoming message. A negative result from either path ends the loop and closes the connection.
 */
package priralio.sms.sim;

import java.util.Enumeration;
import java.util.Hashtable;

import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;

import yoyozo.logx.Log;
import yoyozo.logx.LogPool;
import yoyozo.util.SpeedGun;
import yoyozo.util.Util;

class SimSMSRelayReceiver implements Runnable
{
	SimSMSRelay M = null;
	String mID = "";
	Hashtable<String, Hashtable<String, String>> mReports = null;

	LGUSMSPacket mNet = null;
	Log mLog = null;

	public SimSMSRelayReceiver(SimSMSRelay m, String id, LGUSMSPacket net)
	{
		this.M = m;
		this.mID = id;
		this.mNet = net;
		this.mLog = LogPool.getLogger(this.mID + "-RECV");

		mLog.info("%s starts. id=%s", getClass().getSimpleName(), this.mID);
	}

	public void run()
	{
		Util.sleep(3000);

		mReports = M.getReport(mID);
		if (null == mReports)
		{
			mLog.warn("unregistered id=%s", mID);
			mNet.close();
			return;
		}

		while (true)
		{
			if (0 < mReports.size())
			{
				// burst when catch some reports
				if (0 > burstReports())
				{
					break;
				}
			} else
			{
				if (0 > handleAck())
				{
					break;
				}
			}
		}
		mNet.close();
	}

	// returns the result of handling the ack for the last sent report
	int burstReports()
	{
		// handleAck returns only 0 or -1, so the check below always breaks after the first report;
		// with three pending reports, run calls this method three times, sending one report each
		// time.
		int n_res = 0;

		Enumeration<String> keys = mReports.keys();
		String key = "";
		Hashtable<String, String> report = null;
		
		while (keys.hasMoreElements())
		{
			key = keys.nextElement();
			report = mReports.get(key);
			
			// Kept so the reply that follows can be logged against this report's SN.
			mLastSentKey = report.get(LGUSMS.SN);
			// Delivery time is stamped in whole seconds since the epoch at the moment of sending.
			report.put(LGUSMS.DELIVERTIME, (System.currentTimeMillis() / 1000) + "");
			mLog.info("RPT K=%s D=%s T=%s R=%s", mLastSentKey, report.get(LGUSMS.DSTADDR), report.get(LGUSMS.MOBILECOM), report.get(LGUSMS.RESULT));
			mNet.send(14, report);
			// Removed before the reply is read, so each report is sent once whatever the reply is.
			mReports.remove(key);

			n_res = handleAck();
			if (2 != n_res)
			{
				break;
			}
		}

		return n_res;
	}

	SpeedGun sg = new SpeedGun();

	String mLastSentKey = "";

	/**
	 * Reads one message. Types 5, 15 and 25 are logged as an ack, type 100 is answered with type
	 * 100 and result "1", and -100 closes the connection only after more than 120000 ms without
	 * use. These cases return 0 and keep the session alive; any other type returns -1.
	 */
	int handleAck()
	{
		int type = mNet.waitMessage();

		switch (type)
		{
			case 5:
			case 15:
			case 25:
			{
				mLog.info("RAK K=%s R=%s", mLastSentKey, mNet.getString(LGUSMS.RESULT));
				break;

			}

			case 100:
			{
				Hashtable<String, String> report = new Hashtable<String, String>();
				report.put(LGUSMS.RESULT, "1");
				mLog.info("Relay PING T=[RECV] U=%s", mID);

				boolean b_res = false;
				b_res = mNet.send(100, report);
				if (false == b_res)
				{
					mLog.error("can't pong. err=%s", mNet.getErrMsg());
					break;
				}
				mLog.info("Relay PONG T=[RECV] U=%s", mID);
				break;
			}

			case -100:
				if (2 * 60 * 1000 < System.currentTimeMillis() - mNet.getLastUsedTime())
				{
					mLog.error("timeout err=%s. close()", mNet.getErrMsg());
					mNet.close();
				}
				break;

			default:
				mLog.warn("invalid type=%s err=%s", type, mNet.getErrMsg());
				return -1;
		
		}// switch

		return 0;
	}
}
