/*
 * Serves one session of any line type other than "R". Each type-12 message becomes a report stored
 * under its SN in the shared table for this user id, where the receiver session of the same id
 * sends it on, and is answered at once with type 13 and result 0. Type 100 gets a type-100 reply,
 * -100 closes only after more than 120000 ms idle, and any other type stops the loop and closes
 * the connection.
 */
package priralio.sms.sim;

import java.util.HashMap;
import java.util.Hashtable;

import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;

import yoyozo.logx.Log;
import yoyozo.logx.LogPool;
import yoyozo.util.SpeedGun;

class SimSMSRelaySender implements Runnable
{
	SimSMSRelay M = null;
	String mID = "";
	Hashtable<String, Hashtable<String, String>> mReports = null;

	LGUSMSPacket mNet = null;
	Log mLog = null;

	public SimSMSRelaySender(SimSMSRelay m, String id, LGUSMSPacket net)
	{
		this.M = m;
		this.mID = id;
		this.mNet = net;
		this.mLog = LogPool.getLogger(this.mID + "-SEND");

		mLog.info("%s starts. id=%s", getClass().getSimpleName(), this.mID);

		// Fetched on the accepting thread, before run starts, from the same table a receiver with
		// this id drains.
		mReports = M.getReport(mID);
	}

	public void run()
	{
		SpeedGun sg = new SpeedGun();

		boolean is_running = true;
		while (true)
		{
			// Set false by the default case and checked here, so the connection is closed before
			// another wait.
			if (!is_running)
			{
				mNet.close();
				return;
			}

			int type = mNet.waitMessage();

			switch (type)
			{
				case 12:
				{
					handleSubmitReq();
					break;
				}

				case 100:
				{
					Hashtable<String, String> report = new Hashtable<String, String>();
					report.put(LGUSMS.RESULT, "1");
					mLog.info("Relay PING T=[SEND] U=%s", mID);

					boolean b_res = false;
					b_res = mNet.send(100, report);
					if (false == b_res)
					{
						mLog.error("can't pong. err=%s", mNet.getErrMsg());
						break;
					}
					mLog.info("Relay PONG T=[SEND] U=%s", mID);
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
				{
					mLog.info("[WARN] invalid type=[" + type + "] err=[" + mNet.getErrMsg() + "]");
					is_running = false;
				}
			}
		}
	}

	String mCodeList[] = { "06", "07", "14", "99" };
	/**
	 * The position counters are static while the lists belong to each instance, so the cycle
	 * continues across all sender sessions.
	 */
	static int mCodeListPos = 0;

	String mTelcoList[] = { "SKT", "KTF", "LGT" };
	static int mTelcoListPos = 0;
	static int seed = 0;

	String getRandomResult()
	{
		// Results come back in list order rather than at random: at position 3 it returns "99" and
		// moves to 4, and the next call resets to 0 and returns "06".
		if (4 == mCodeListPos)
		{
			mCodeListPos = 0;
		}
		return mCodeList[(mCodeListPos++) % 4];
	}

	String getRandomTelco()
	{
		if (3 == mTelcoListPos)
		{
			mTelcoListPos = 0;
		}
		return mTelcoList[(mTelcoListPos++) % 3];
	}

	// queues a report for the receiving session and acks the submit
	int handleSubmitReq()
	{
		Hashtable<String, String> report = new Hashtable<String, String>();

		String msg_key = mNet.getString(LGUSMS.SN);

		mLog.info("DLV K=[" + msg_key + "]");
		report.put(LGUSMS.SN, msg_key);
		report.put(LGUSMS.DSTADDR, mNet.getString(LGUSMS.DSTADDR));
		report.put(LGUSMS.RESULT, getRandomResult());
		report.put(LGUSMS.MOBILECOM, getRandomTelco());

		// Keyed by SN, so a second submit with the same SN, arriving before the receiver sends the
		// first, replaces it.
		mReports.put(msg_key, report);

		// send deliver ack
		HashMap<String, String> deliver_ack = new HashMap<String, String>();
		deliver_ack.put(LGUSMS.DSTADDR, mNet.getString(LGUSMS.DSTADDR));
		deliver_ack.put(LGUSMS.ORGADDR, mNet.getString(LGUSMS.DSTADDR));
		deliver_ack.put(LGUSMS.SN, msg_key);
		deliver_ack.put(LGUSMS.RESULT, "0");
		mNet.send(13, deliver_ack);
		
		mLog.info("DAK K=[" + msg_key + "]");
		
		return 0;
	}
}
