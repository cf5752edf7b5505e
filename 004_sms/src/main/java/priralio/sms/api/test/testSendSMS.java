package priralio.sms.api.test;

import java.util.HashMap;
import java.util.Map;

import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;

import yoyozo.util.Util;

public class testSendSMS
{
	Map<String, String> mNetData = new HashMap<String, String>();
	LGUSMSPacket mNet = null;

	public void execute() throws Exception
	{
		mNet = new LGUSMSPacket("127.0.0.1", 3000);

		mNet.close();
		
		// 1. make socket connection
		if (false == mNet.makeSocket())
		{
			Util.llog(mNet.getErrMsg());
			return;
		}

		mNetData.clear();

		// 2. login
		mNetData.put(LGUSMS.ID, "xxxx");
		mNetData.put(LGUSMS.PWD, "xxxx");
		mNetData.put(LGUSMS.TID, System.currentTimeMillis() + "");
		// The relay simulator hands any line type other than "R" to its sender thread, which is
		// the side that answers type 12 with type 13.
		mNetData.put(LGUSMS.LINE_TYPE, "S");
		mNetData.put(LGUSMS.VERSION, "api-test");
		boolean b_res = mNet.send(10, mNetData);
		if (false == b_res)
		{
			Util.llog("can't connect to LGU+ SMS Server with=[{}]. err=[{}]" + mNet.getErrMsg());
			return;
		}

		// 3. bind ack
		int n_res = mNet.waitMessage();
		if (11 != n_res)
		{
			Util.llog("can't receive bind ack. n_res=[{}] err=[{}]" + n_res + mNet.getErrMsg());
			return;
		}
		int code = mNet.getInt(LGUSMS.RESULT);
		if (0 != code)
		{
			Util.llog("can't login. bind ack's result is {}. session=[{}]" + code);
			return;
		}
		Util.llog("bind ok");

		// Only TID is reset here, so ID, PWD, LINE_TYPE and VERSION from the login remain in the
		// map passed to the type-12 send.
		mNetData.put(LGUSMS.TID, "");
		mNetData.put(LGUSMS.SUBID, "subid");
		mNetData.put(LGUSMS.MSGTYPE, "0");
		mNetData.put(LGUSMS.NIGHTBLOCK, "0");
		mNetData.put(LGUSMS.NIGHTLIFETIME, "0");
		mNetData.put(LGUSMS.ORGADDR, "1500-0000");
		mNetData.put(LGUSMS.DSTADDR, "010-0000-0000");
		mNetData.put(LGUSMS.CALLBACK, "1500-0000");
		mNetData.put(LGUSMS.TEXT, "LG\ufffd\ufffd\ufffd\u00f7\ufffd\ufffd\ufffd \ufffd\u05fd\ufffd\u01ae \ufffd\u07fc\ufffd");
		mNetData.put(LGUSMS.SN, "2");

		b_res = mNet.send(12, mNetData);

		if (false == b_res)
		{
			Util.llog("can't send. DA=[{}] err=[{}]" + mNet.getErrMsg());
			return;
		}

		Util.llog("DLV DA=[{}] K=[{}] T=[{}]");

		// wait
		n_res = mNet.waitMessage();
		if (13 != n_res)
		{
			Util.llog("can't DLV ACK. K=[{}] n_res=[{}] err=[{}]" + n_res + mNet.getErrMsg());
			return;
		}
		int result = mNet.getInt(LGUSMS.RESULT);
		Util.llog("DAK DA=[{}] K=[{}] R=[{}]" + result);

		// 4. close connection
		mNet.close();
	}

	public static void main(String[] args)
	{
		try
		{
			new testSendSMS().execute();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
